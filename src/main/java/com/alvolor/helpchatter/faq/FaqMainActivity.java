/*
 * Lists the cached FAQ entries and filters them as the user types in a search box that replaces
 * the title bar. On create, the list is bound to the shared cache. If the cache is empty, a single
 * request fetches the entries, which are parsed into the cache and shown by whichever screen is
 * current through the static instance. The query lives in the cache; the text watcher writes it
 * and refreshList reads it. Search visibility and text survive recreation through the saved
 * bundle, and tapping an entry opens its content screen, with quick repeat taps ignored.
 */
package com.alvolor.helpchatter.faq;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.helpchatter.ColorIds;
import com.alvolor.helpchatter.CustomActionBarInfo;
import com.alvolor.helpchatter.DrawableIds;
import com.alvolor.helpchatter.FaqAdapter;
import com.alvolor.helpchatter.FaqCache;
import com.alvolor.helpchatter.FaqItem;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.LayoutIds;
import com.alvolor.helpchatter.LocalizationManager;
import com.alvolor.helpchatter.ServerApiHelper;
import com.alvolor.helpchatter.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ========================================
// FAQ 主列表页（Activity）
// ========================================
public class FaqMainActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    public FaqAdapter faqAdapter;
    public TextView titleView;
    public FrameLayout searchIcon;
    public FrameLayout contactButton;
    public EditText searchInput;
    public FrameLayout clearButton;
    public ProgressBar loadingView;
    public TextView emptyView;

    @SuppressLint("StaticFieldLeak")
    public static FaqMainActivity instance;
    /**
     * This flag is static, so one request serves all screens. It is set before getFaqInfo and
     * cleared first thing in handleFaqResponse, on failure as well, so a later load can retry.
     */
    public static boolean isFetchingFaqs = false;

    /**
     * Time of the last accepted entry tap, used by the 500 ms guard in openFaq.
     */
    public long lastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        LocalizationManager.getInstance().applyDayNightMode(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFaqMain);

        // 隐藏系统 ActionBar（布局自带自定义标题栏）
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // 初始化 RecyclerView
        recyclerView = findViewById(ViewIds.faqRecyclerView);
        faqAdapter = new FaqAdapter(this);
        // The adapter starts on the cached list, which may be empty until loadFaqList fills it.
        faqAdapter.setItems(FaqCache.getInstance().faqItems);
        recyclerView.setAdapter(faqAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 设置列表 item 之间的分隔线
        DividerItemDecoration decoration = new DividerItemDecoration(
                recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        Drawable smallDivider = ContextCompat.getDrawable(
                this, DrawableIds.listDivider);
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        if (smallDivider != null) {
            decoration.setDrawable(smallDivider);
        }
        recyclerView.addItemDecoration(decoration);

        // 绑定所有视图组件
        titleView = findViewById(ViewIds.titleTextView);
        searchIcon = findViewById(ViewIds.searchButton);
        contactButton = findViewById(ViewIds.contactButton);
        searchInput = findViewById(ViewIds.searchEditText);
        clearButton = findViewById(ViewIds.clearSearchLayout);
        loadingView = findViewById(ViewIds.faqMainProgressBar);
        // The spinner starts visible; loadFaqList hides it at once when the cache already has
        // entries.
        loadingView.setVisibility(View.VISIBLE);
        emptyView = findViewById(ViewIds.noConnectionTextView);

        applyActionBarColor();

        bindHeaderClicks();
        bindSearchToggle();
        bindContactClick();
        bindSearchClicks();

        // 初始化列表交互（点击跳转、触碰收起键盘）
        setUpList();

        // 设置搜索框文本监听器，实时过滤列表
        setupSearchWatcher();

        // 恢复搜索状态（屏幕旋转等场景）
        // Must follow setupSearchWatcher. Restoring the text then fires afterTextChanged, which
        // updates searchQuery and filters the list. The query is kept for the process, so one left
        // by an earlier screen is dropped first: this screen starts with an empty search box.
        FaqCache.getInstance().searchQuery = "";
        restoreSearchState(savedInstanceState);

        // 加载 FAQ 列表（缓存为空时从服务器拉取）
        loadFaqList();
    }

    public final void applyActionBarColor() {
        // 传入了 CustomActionBarInfo 时使用其背景颜色
        CustomActionBarInfo info = Helpchatter.getInstance().getCustomActionBarInfo();
        if (info != null && info.backgroundColor != -1)
        {
            LinearLayout headerLayout = findViewById(ViewIds.headerLayout);
            headerLayout.setBackgroundColor(info.backgroundColor);
        }
    }

    /**
     * 绑定标题栏返回按钮
     */
    public final void bindHeaderClicks() {
        ImageButton backButton = findViewById(ViewIds.backImageButton);
        // Both the arrow and the surrounding back area leave search mode first, and only go back
        // when search is already closed.
        backButton.setOnClickListener(v -> onBackButtonClicked(v));
        // 标题栏返回区域点击也触发返回
        findViewById(ViewIds.faqMainBackButton)
                .setOnClickListener(v -> onSearchBackClicked(v));
    }

    /**
     * 绑定搜索图标点击及颜色效果
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void bindSearchToggle() {
        findViewById(ViewIds.searchButton).setOnClickListener(v -> onSearchOpenClicked(v));

        // 搜索图标点击时变色效果（按下加深色，松开恢复）
        ImageButton searchImageButton = findViewById(ViewIds.searchImageButton);
        // The touch handler only tints the icon and returns false, so the click listener above
        // still fires.
        findViewById(ViewIds.searchButton).setOnTouchListener((v, event) -> onSearchIconTouch(searchImageButton, v, event));
    }

    /**
     * 绑定清空搜索按钮
     */
    public final void bindSearchClicks() {
        findViewById(ViewIds.clearSearchIcon).setOnClickListener(v -> onClearTextClicked(v));
        // Either clear control empties the box; the text watcher then resets the query and
        // refreshes the list.
        clearButton.setOnClickListener(v -> onClearSearchClicked(v));
    }

    /**
     * 绑定联系按钮
     */
    public final void bindContactClick() {
        contactButton.setOnClickListener(v -> Helpchatter.openConversation());
    }

    /**
     * 设置列表项点击及触碰
     */
    public final void setUpList() {
        // 列表项点击 -> 跳转到 FAQ 详情
        faqAdapter.setOnFaqClickListener(index -> openFaq(index));
        // 触碰列表时收起键盘
        LocalizationManager.getInstance().setTouchListener(recyclerView, () -> releaseKeyboard());
    }

    /**
     * 设置搜索框监听器
     * 使用 TextWatcher 监听输入变化，来设置搜索过滤后的列表
     */
    public final void setupSearchWatcher() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // The text is copied and lower-cased with the default locale before comparing,
                    // so typing A after a stored a changes nothing.
                    final Editable newEditable = Editable.Factory.getInstance().newEditable(s);
                    final String query = newEditable.toString().toLowerCase();
                    // An unchanged query returns early, which keeps repeated setText calls with
                    // the same text from refreshing the list again.
                    if (query.equals(FaqCache.getInstance().searchQuery)) {
                        return;
                    }
                    FaqCache.getInstance().searchQuery = query;
                    refreshList();
                } catch (Exception e) {
                    // Any error is logged rather than thrown out of the watcher.
                    Helpchatter.getInstance().logError("FaqMainActivity.afterTextChanged: error=" + e);
                }
            }
        });
    }

    /**
     * 加载 FAQ 列表（缓存为空时从服务器拉取）
     */
    public final void loadFaqList() {
        // 缓存中已有 FAQ 列表时直接刷新
        if (!FaqCache.getInstance().faqItems.isEmpty()) {
            // A non-empty cache skips the network entirely. A fetch that parsed zero entries
            // leaves the cache empty, so the next load asks the server again.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            refreshList();
            return;
        }
        // 正在获取中，直接返回避免重复请求
        if (isFetchingFaqs) {
            // Another screen's request is still pending; its response will fill the cache and
            // refresh whatever screen is current by then.
            return;
        }
        isFetchingFaqs = true;

        // 从服务器获取 FAQ 列表，解析 JSON 后更新缓存并刷新 UI
        ServerApiHelper.getInstance().getFaqInfo((isSuccess, data) -> handleFaqResponse(isSuccess, data));
    }

    private void handleFaqResponse(boolean isSuccess, String data) {
        {
            isFetchingFaqs = false;
            Helpchatter.getInstance().debugLog("getFaqInfo: isSuccess=" + isSuccess + ",data=" + data);
            // On failure, the spinner is swapped for the no-connection text only when isConnected
            // reports no network; otherwise the views are left unchanged.
            if (!isSuccess || null == data) {
                // 无网络时显示网络错误提示
                if (!ServerApiHelper.getInstance().isConnected()) {
                    // Posted through the screen that started the request, then checked against the
                    // current instance, which may be a newer screen, before its views are touched.
                    runOnUiThread(() -> {
                        if (instance != null && !instance.isFinishing() && !instance.isDestroyed()) {
                            instance.runOnUiThread(() -> {
                                instance.loadingView.setVisibility(View.GONE);
                                instance.emptyView.setVisibility(View.VISIBLE);
                            });
                        }
                    });
                }
                return;
            }

            // 解析 JSON 后更新缓存（解析出错时保留已解析的条目）
            List<FaqItem> items = new ArrayList<>();
            // Entries parsed before a JSON error are kept. With three objects and a missing title
            // in the second, only the first reaches the cache.
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    int appFaqId = item.getInt("appFaqId");
                    String title = item.getString("title");
                    items.add(new FaqItem(appFaqId, title));
                }
            } catch (JSONException error) {
                Helpchatter.getInstance().logError("FaqMainActivity.getFaqInfo: error=" + error);
            }
            // The cache list is cleared and refilled in place rather than replaced, even when
            // nothing parsed.
            FaqCache.getInstance().faqItems.clear();
            FaqCache.getInstance().faqItems.addAll(items);

            // 在 UI 线程更新列表
            // The screen is read once, so the posted code still has it if onDestroy clears instance.
            FaqMainActivity screen = instance;
            if (screen != null && !screen.isFinishing() && !screen.isDestroyed()) {
                screen.runOnUiThread(() -> {
                    // refreshList runs before the spinner is hidden, so the list is already
                    // populated when it becomes visible.
                    screen.refreshList();
                    if (screen.loadingView != null) {
                        screen.loadingView.setVisibility(View.GONE);
                        screen.emptyView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * 恢复搜索状态（屏幕旋转/重建）
     */
    public final void restoreSearchState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // 没有记录或不为可见，不需要恢复
        final boolean isSearchVisible = savedInstanceState.getBoolean(KEY_IS_SEARCH_UI_VISIBLE, false);
        // A bundle without the flag counts as not searching.
        if (!isSearchVisible) {
            return;
        }

        // 恢复搜索框可见状态和输入文本
        setSearchVisible(true);

        String searchText = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
        // setText runs only when the text differs; the watcher then stores the query and filters
        // the list.
        if (!searchText.equals(searchInput.getText().toString())) {
            searchInput.setText(searchText);
        }
        // The cursor goes to the end of the restored text.
        searchInput.setSelection(searchInput.getText().length());
    }

    // ---- 搜索状态保存/恢复 ----
    private static final String KEY_IS_SEARCH_UI_VISIBLE = "hc_key_is_search_ui_visible";
    private static final String KEY_SEARCH_TEXT = "hc_key_search_text";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // 保存搜索状态（是否可见 + 输入文本）
        outState.putBoolean(KEY_IS_SEARCH_UI_VISIBLE, searchInput != null && searchInput.getVisibility() == View.VISIBLE);
        outState.putString(KEY_SEARCH_TEXT, searchInput == null ? "" : searchInput.getText().toString());
    }

    // ---- 按钮点击事件 ----

    /** 点击搜索图标，进入搜索模式 */
    public final void onSearchOpenClicked(View v) {
        setSearchVisible(true);
    }

    /** 点击返回区域，搜索模式中则退出搜索，否则返回上级页面 */
    private void onSearchBackClicked(View v) {
        if (searchInput.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
        } else {
            onBackPressed();
        }
    }

    /** 点击返回箭头，搜索模式中则退出搜索，否则返回上级页面 */
    private void onBackButtonClicked(View v) {
        if (searchInput.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
        } else {
            onBackPressed();
        }
    }

    /** 跳转到 FAQ 详情页 */
    private void openFaq(int faqIndex) {
        long currentTime = System.currentTimeMillis();
        // Taps within 500 ms of the last accepted one are dropped without moving lastClickTime. So
        // taps at 1000 and 1300 open once, and a tap at 1550 opens again.
        if (currentTime - lastClickTime < 500) {
            return;
        }
        lastClickTime = currentTime;

        LocalizationManager.getInstance().hideKeyboard(this);

        // 跳转到 FAQ 详情页（通过 WebView 渲染 URL 内容）
        Helpchatter.openFaqContent(faqIndex);
    }

    /** 点击清空按钮，清空搜索文字 */
    private void onClearSearchClicked(View v) {
        searchInput.setText("");
    }

    /** 点击清空图标，清空搜索文字 */
    private void onClearTextClicked(View v) {
        searchInput.setText("");
    }

    /** 收起键盘 */
    private void releaseKeyboard() {
        LocalizationManager.getInstance().hideKeyboard(this);
    }

    /** 搜索图标触摸变色 */
    private boolean onSearchIconTouch(ImageButton btn, View v, MotionEvent event) {
        // Releasing the icon clears the tint and pressing it applies the tint, as a filter on the
        // icon image rather than its frame. Other actions, such as a cancelled gesture, leave the
        // tint as it is.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            btn.clearColorFilter();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            btn.setColorFilter(getResources().getColor(ColorIds.buttonPressed));
        }
        return false;
    }

    // ---- 生命周期管理 ----

    @Override
    public void onResume() {
        super.onResume();
        // 恢复时如果搜索框处于可见状态，自动显示键盘
        if (searchInput != null && searchInput.getVisibility() == View.VISIBLE) {
            // Returning to a screen left in search mode focuses the box and brings the keyboard
            // back.
            searchInput.requestFocus();
            LocalizationManager.getInstance().showKeyboard(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 页面暂停时收起键盘
        LocalizationManager.getInstance().hideKeyboard(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 重置加载状态，并清除静态实例引用
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Switches the header between title mode and search mode. Closing search empties the box,
     * which through the watcher restores the full list. It then clears the query and redraws, in
     * case the watcher returned early.
     */
    public final void setSearchVisible(boolean visible) {
        titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        searchIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
        contactButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        searchInput.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            searchInput.requestFocus();
            LocalizationManager.getInstance().showKeyboard(this);
        } else {
            searchInput.setText("");
            FaqCache.getInstance().searchQuery = "";
            searchInput.clearFocus();
            LocalizationManager.getInstance().hideKeyboard(this);
            runOnUiThread(() -> faqAdapter.notifyDataSetChanged());
        }
    }

    /** 刷新列表：根据搜索关键词过滤或显示全部，并通知适配器更新 */
    public final void refreshList() {
        // With an empty query the adapter gets the whole cache, otherwise only the filtered
        // entries. clearButton is shown only while there is a query.
        String query = FaqCache.getInstance().searchQuery;
        if (query.isEmpty()) {
            faqAdapter.setItems(FaqCache.getInstance().faqItems);
        } else {
            faqAdapter.setItems(FaqCache.getInstance().filterItems());
        }
        // runOnUiThread runs the notify at once when already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(() -> faqAdapter.notifyDataSetChanged());

        // 搜索有内容时显示清空按钮
        boolean hasQuery = !query.isEmpty();
        clearButton.setVisibility(hasQuery ? View.VISIBLE : View.GONE);
    }
}
