/*
 * Runs the support chat screen: it checks the launch intent, builds the message list and input
 * bar, and then drives a chain of network steps in which each callback starts the next step. A
 * metadata request leads to socket listener setup, and the socket connect leads to an app-info
 * request. That request leads to downloading new messages one at a time, and the finished batch
 * leads to resending failed messages and then to sending any stored shake screenshot. The adapter
 * works on ChatManager's message list, and view work from callbacks is posted through
 * runOnUiThread. The sending and pickerOpen flags stop a new attachment pick from starting while a
 * pick or upload is in progress, and delayed Handlers are kept in pendingHandlers so onDestroy can
 * drop them.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

public class HelpchatterActivity extends AppCompatActivity {

    /**
     * Points at the live instance from onCreate until onDestroy. resumeCurrent and removeHandler
     * use it to reach or check for a running screen, and the picker error toasts use it as their
     * context.
     */
    public static Activity currentActivity;
    public static Activity getCurrentActivity() { return currentActivity; }

    /**
     * Tracked so they can be cleared when the activity is destroyed.
     */
    public List<Handler> pendingHandlers = new ArrayList<>();

    public ProgressBar loadingBar;
    public TextView emptyView;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView messageList;
    /**
     * Handed ChatManager's messages list; the other methods call notifyDataSetChanged after
     * ChatManager changes that list.
     */
    public MessageAdapter adapter;
    public EditText inputField;
    public ImageButton sendButton;
    public LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate, so whatever mode it applies is in effect before the base
        // activity setup runs and the layout is inflated.
        LocalizationManager.getInstance().applyDayNightMode(this);
        super.onCreate(savedInstanceState);
        // Set before the intent check, so even an activity that finishes at once is registered;
        // onDestroy sets it back to null.
        currentActivity = this;

        // Validate the intent before creating any UI.
        if (!handleLaunchIntent(getIntent())) return;

        // Everything from here on runs only for a valid launch. On an early return the view fields
        // stay null, which is why onDestroy and showLoadingSpinner test loadingBar before touching
        // it.
        setContentView(LayoutIds.activityHelpchatter);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        loadingBar = findViewById(ViewIds.loadingBar);
        loadingBar.setVisibility(View.VISIBLE);
        emptyView = findViewById(ViewIds.emptyView);
        // Started here and stopped in onDestroy.
        ChatTracker.getInstance().start();
        refreshLayout = findViewById(ViewIds.refreshLayout);
        messageList = findViewById(ViewIds.messageList);
        adapter = new MessageAdapter(this, this, ChatManager.getInstance().messages);
        messageList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation at the bottom, next to the input bar,
        // instead of at the top of the list.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        inputField = findViewById(ViewIds.inputField);
        sendButton = findViewById(ViewIds.sendButton);
        typingIndicator = findViewById(ViewIds.typingIndicator);
        // The setup calls below rely on the fields found above. setupRefresh reads the hidden
        // message count after onChatOpened has run, and logMetaDataAndFetch comes last because it
        // starts the network chain whose callbacks use the adapter and views.
        setupCustomActionBar();
        setupRecyclerView();
        setupInputField();
        setupSendButton();
        setupImageButton();
        setupVideoPicker();
        setupBackClick();
        setupScreenshotButton();
        ChatManager.getInstance().onChatOpened();
        setupRefresh();
        logMetaDataAndFetch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the instruction layout each time the screen returns, then reports the chat as
        // being in the foreground; setChatActive sends the opposite state on pause.
        updateEmptyState();
        SocketClient.getInstance().sendBackgroundState(false);
    }

    @Override
    public void onDestroy() {
        ChatSession.release();
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        SocketClient.getInstance().disconnect();
        ChatTracker.getInstance().stop();
        // Cancelling the Timer ends its thread, and nulling the field makes any already queued
        // updateTypingText or stopTyping runnable return without touching the view.
        if (typingTimer != null) {
            typingTimer.cancel();
            typingTimer = null;
        }

        // loadingBar is null when onCreate stopped at the intent check; emptyView is assigned
        // together with it, so the single test covers both.
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // removeCallbacksAndMessages(null) drops everything still queued on each Handler, so a
        // pending 5 s metadata retry or 100 ms scroll never runs against a destroyed screen.
        for (Handler pendingHandler : pendingHandlers) {
            if (pendingHandler != null) pendingHandler.removeCallbacksAndMessages(null);
        }
        pendingHandlers.clear();
        currentActivity = null;
        pickerOpen = false;
        sending = false;
    }

    /**
     * For an activity that is already running, only the validation and routing are repeated, since
     * the views already exist. The return value is not needed here, because a failed check has
     * already called finish().
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Store the new intent so getIntent() returns it going forward.
        setIntent(intent);

        // Re-run the intent validation and routing.
        handleLaunchIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // Reports the chat as in the background unless markSkipResume was called just before;
        // setChatActive consumes that one-shot skip.
        setChatActive(false);
    }

    // Makes the next setChatActive(false) skip removing the pending message and the background handling.
    public void markSkipResume() {
        keepAlive = true;
    }

    /**
     * Validates the incoming intent. Finishes the activity if the hcClick payload can't be
     * handled, or if Helpchatter is not initialized.
     */
    public final boolean handleLaunchIntent(Intent intent) {
        // Example: a launch from a notification carries an "hcClick" bundle; if initWithClickData
        // accepts it, openPush is reported and the method returns true. A plain launch has no such
        // extra and is allowed only when Helpchatter was already initialized. A false result means
        // finish() was called, and onCreate returns before any view is created.
        if (intent != null && intent.hasExtra("hcClick")) {
            Bundle bundle = intent.getBundleExtra("hcClick");
            if (bundle == null || !Helpchatter.getInstance().initWithClickData(this, bundle)) {
                finish();
                return false;
            }

            // Reached only after the click data initialized Helpchatter successfully.
            ServerApiHelper.getInstance().openPush();
        }
        else if (!Helpchatter.getInstance().isInit()) {
            finish();
            return false;
        }
        return true;
    }

    /**
     * Refreshes the list on the UI thread after a message was added.
     */
    public void onMessageAddedAsync(ChatMessage message) {
        runOnUiThread(() -> onMessageAdded(message));
    }

    /**
     * Removes the message from the adapter and from the chat manager on the UI thread.
     */
    public void removeMessageOnUi(ChatMessage message) {
        runOnUiThread(() -> removeMessage(message));
    }

    //------------------------------------------------------------------------------
    // Socket events
    //------------------------------------------------------------------------------

    public boolean socketConnected;
    /**
     * Listeners are kept in final fields, so the same instances are handed to SocketClient on
     * every registration.
     */
    public final Emitter.Listener connectListener = this::onSocketConnect;

    /**
     * Called only from onMetaDataLoaded after a successful metadata request. The connect listener
     * goes with connect, and the four event listeners are attached right after.
     */
    public void registerSocketListeners() {
        SocketClient.getInstance().connect(connectListener);
        SocketClient.getInstance().setListeners(this.messageListener, this.typingListener, this.disconnectListener, this.reconnectListener);
    }

    public final Emitter.Listener messageListener = this::onSocketMessage;

    /**
     * Handles the remote typing event. The first event starts a repeating dot animation, and later
     * events during it only restart its countdown, so a steady stream of events keeps one Timer
     * alive instead of creating several.
     */
    public final Emitter.Listener typingListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                // An event counts only if it names an account and both its bundleId and deviceId
                // match this app and this device. Any other event, including one without those
                // keys, is ignored without an error.
                boolean hasAccountName = data.has("accountName");
                String bundleId = Helpchatter.getInstance().getBundleId();
                boolean correctBundleId = data.has("bundleId") && data.getString("bundleId").equals(bundleId);
                String deviceId = Helpchatter.getUDID();
                boolean correctUuid = data.has("deviceId") && data.getString("deviceId").equals(deviceId);

                if (hasAccountName && correctBundleId && correctUuid) {
                    if (typingTimer == null) {
                        // typingFormat takes one argument, filled with the bold "account |
                        // company" label; the result is HTML, which showTypingHtml renders through
                        // Html.fromHtml.
                        String typingString = getResources().getString(StringIds.typingFormat);
                        String companyName = Helpchatter.getInstance().getCompanyName();
                        String typingHtml = String.format(
                                typingString,
                                "<b>" + data.getString("accountName") + " | " + companyName + "</b>");

                        // Show the new Typing text and start the animation again
                        updateTypingText(typingHtml);

                        // java.util.Timer runs its tasks on its own background thread, so every
                        // view update from the task goes through updateTypingText. With a 200 ms
                        // delay and a 200 ms period, frames 0, 1 and 2 repeat and add one, two and
                        // three dots. The &nbsp; padding keeps the text the same width.
                        typingTimer = new Timer();
                        typingFrame = 0;
                        typingTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                String typingText = typingHtml;
                                switch (typingFrame) {
                                    case 0:
                                        typingText += ".&nbsp;&nbsp;";
                                        break;
                                    case 1:
                                        typingText += "..&nbsp;";
                                        break;
                                }

                                if (typingFrame == 2) typingText += "...";

                                updateTypingText(typingText);

                                // Increase the frame info
                                typingTick++;
                                typingFrame = (typingFrame + 1) % 3;
                                // Each tick is 200 ms, so 50 ticks end the animation about 10 s
                                // after the last typing event. A new event resets typingTick to
                                // zero and the 10 s start again. Example: events at 0 s and 4 s
                                // keep the dots until about 14 s.
                                if(typingTick >= 50) {
                                    stopTypingAnimation();
                                }
                            }
                        },200 , 200);
                    }
                    else {
                        // An event during a running animation only restarts the countdown; the
                        // shown name is not refreshed.
                        typingTick = 0;
                    }
                }
            } catch (JSONException e) {
                // Only JSON errors are caught and logged here; the event is then dropped.
                Helpchatter.getInstance().logError("HelpchatterActivity.onTyping error=" + e);
            }
        }
    };

    public final Emitter.Listener disconnectListener = this::onSocketDisconnect;

    /**
     * Updates the text in the Typing view on the UI thread.
     * @param text - Text to display at Typing view.
     */
    public final void updateTypingText(String text) {
        // The timer is checked here on the calling thread and again in showTypingHtml on the UI
        // thread, because stopTyping may null it between posting and running. The second check
        // keeps a late frame from showing the indicator after it was hidden.
        if (typingTimer == null) return;
        runOnUiThread(() -> showTypingHtml(text));
    }

    /**
     * UI-thread body for {@link #updateTypingText}. Shows the typing indicator with the given
     * HTML-formatted text.
     *
     * @param text HTML-formatted typing indicator text.
     */
    private void showTypingHtml(String text) {
        if (typingTimer == null) return;

        typingIndicator.setVisibility(View.VISIBLE);
        typingIndicator.setText(Html.fromHtml(text));
    }

    /**
     * A reconnect only sets the connected flag. Unlike the first connect in onSocketConnect, it
     * does not repeat any metadata, app info or message fetch.
     */
    public final Emitter.Listener reconnectListener = args -> {
        Helpchatter.getInstance().debugLog("socket onReconnect: " + args[0]);
        SocketClient.getInstance().connected = true;
    };

    /**
     * Request codes for the two system choosers; onActivityResult routes on them and ignores any
     * other code.
     */
    private static final int REQUEST_IMAGE_PICK     = 11;
    private static final int REQUEST_VIDEO_PICK     = 21;

    /**
     * The attachment message whose upload has not been acknowledged yet. handleSendResult and
     * removeMessage clear it, and setChatActive takes it out of the list.
     */
    public ChatMessage pendingMessage;

    /**
     * Last emptiness value seen by updateEmptyState, kept so that method can react to a change
     * rather than to the state itself.
     */
    public boolean chatEmpty;
    public boolean pickerOpen;
    /**
     * True while a photo or video upload or resend is in flight. It blocks new picks, and the
     * SendCallback objects read it through isSending each time they are asked.
     */
    public boolean sending;
    /**
     * One-shot flag set by markSkipResume and consumed by the next setChatActive(false).
     */
    public boolean keepAlive;
    public Toast toast;
    /**
     * Time of the last busy toast in milliseconds, used by showBusyToast to limit how often it
     * appears.
     */
    public long lastToastTime;

    public final void setupCustomActionBar() {
        CustomActionBarInfo customActionBarInfo = Helpchatter.getInstance().getCustomActionBarInfo();
        // Without custom info the action bar stays as the layout defines it.
        if (customActionBarInfo == null) return;

        String title = customActionBarInfo.title;
        // isEmpty is called directly, so the title must be non-null; an empty title keeps the
        // layout's text.
        if (!title.isEmpty()) {
            TextView titleTextView = findViewById(ViewIds.actionBarTitle);
            titleTextView.setText(title);
        }

        int backgroundColor = customActionBarInfo.backgroundColor;
        // A value of -1 skips the color change; the logo resource below uses -1 the same way.
        if (backgroundColor != -1) {
            LinearLayout actionBarLayout = findViewById(ViewIds.actionBarLayout);
            actionBarLayout.setBackgroundColor(backgroundColor);
        }

        RelativeLayout actionBarItem = findViewById(ViewIds.actionBarItem);

        int logoResId = customActionBarInfo.getLogoResId();
        // The item starts as hidden and turns visible only when a logo is set, so the visibility
        // is applied once after the check.
        int actionBarItemVisibility = View.GONE;
        if (logoResId != -1) {
            ImageView logo = findViewById(ViewIds.actionBarLogo);
            logo.setBackgroundResource(logoResId);
            actionBarItemVisibility = View.VISIBLE;
        }

        actionBarItem.setVisibility(actionBarItemVisibility);
    }

    public final void logSessionMetaData() {
        // Sends metadata with false as the first argument, unlike logMetaDataAndFetch. Its result
        // only feeds onMetaDataResult instead of starting the socket chain.
        ServerApiHelper.getInstance().logMetaData(false, this::onMetaDataResult);
    }

    public final void onMetaDataResult(boolean isSuccess, String data) {
        // The empty view appears only when the request failed and ServerApiHelper also reports no
        // connection; a failure while connected changes nothing on screen.
        if (!isSuccess && !ServerApiHelper.getInstance().isConnected()) {
            runOnUiThread(this::showEmptyView);
        }
    }

    public final void logMetaDataAndFetch() {
        ServerApiHelper.getInstance().logMetaData(true, this::onMetaDataLoaded);
    }

    /**
     * socketConnected is set by onSocketConnect, so once the socket has connected, a later failure
     * here schedules no retry.
     */
    public final void onMetaDataLoaded(boolean isSuccess, String data) {
        if (isSuccess) {
            registerSocketListeners();
        }
        else if (!socketConnected) {
            // new Handler() binds to the calling thread's Looper, so this callback must arrive on
            // a thread that has one. After 5 s the handler hands off to removeHandlerOnUi, which
            // retries while still disconnected.
            Handler handler = new Handler();
            handler.postDelayed(() -> removeHandlerOnUi(handler), 5000);
            pendingHandlers.add(handler);
        }
    }

    /**
     * Runs from the 100 ms Handler posted by postDelayedScroll. Dropping the handler from the list
     * first keeps pendingHandlers limited to handlers that still have work queued.
     */
    public final void onPendingHandlerRun(Handler handler) {
        pendingHandlers.remove(handler);
        scrollToBottom();
    }

    private void showEmptyView() {
        loadingBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    public final void removeHandlerOnUi(Handler handler) {
        runOnUiThread(() -> removeHandler(handler));
    }

    /**
     * Retry loop: each failed metadata request made before the socket connects posts this check 5
     * s later. If ServerApiHelper still reports no connection, it shows the empty view and calls
     * logMetaDataAndFetch again. Example: failures at 0 s and 5 s lead to checks at 5 s and 10 s.
     * A success, or currentActivity being null after onDestroy, ends the loop.
     */
    public final void removeHandler(Handler handler) {
        pendingHandlers.remove(handler);
        if (currentActivity != null) {
            boolean connected = ServerApiHelper.getInstance().isConnected();
            if (!connected && loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                logMetaDataAndFetch();
            }
        }
    }

    public static void resumeCurrent() {
        // Static entry point for code that holds no reference to the activity; it does nothing
        // when no HelpchatterActivity is live.
        if (currentActivity instanceof HelpchatterActivity) {
            ((HelpchatterActivity) currentActivity).setChatActive(true);
        }
    }

    public final void showLoadingSpinner() {
        // Does nothing when the views were never created because onCreate returned early.
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    }

    public final void updateEmptyState() {
        boolean wasEmpty = chatEmpty;
        chatEmpty = ChatManager.getInstance().isChatEmpty();

        LinearLayout instructionLayout = findViewById(ViewIds.instructionLayout);
        // The instruction layout is shown when the chat has messages and hidden when it is empty.
        int instructionLayoutVisibility = chatEmpty ? View.GONE : View.VISIBLE;
        instructionLayout.setVisibility(instructionLayoutVisibility);

        // Example: a chat that goes from three messages to none stops the typing animation, and
        // one that goes from none to its first message refreshes the adapter and scrolls to the
        // end. When the state does not change, neither step runs.
        if (!wasEmpty && chatEmpty && typingTimer != null) {
            stopTypingAnimation();
        }

        if (wasEmpty && !chatEmpty) runOnUiThread(this::updateAndScrollToEnd);
    }

    private void updateAndScrollToEnd() {
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * The position comes from ChatManager's count, so it assumes the adapter shows the same number
     * of items; the last index is that count minus one.
     */
    public final void scrollToBottom() {
        int itemCount = ChatManager.getInstance().getMessageCount();
        messageList.scrollToPosition(itemCount - 1);
    }

    public final void setupRecyclerView() {
        // Touches on the list hide the keyboard and drop input focus.
        LocalizationManager.getInstance().setTouchListener(messageList, this::hideKeyboardAndFocus);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When a scroll stops with the list unable to move further up, the top has been
                // reached, so the next page of hidden local messages is loaded.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(-1)) {
                    fetchOlderMessages();
                }
            }
        });
    }

    public final void hideKeyboardAndFocus() {
        LocalizationManager.getInstance().hideKeyboard(this);
        inputField.clearFocus();
    }

    public final void setupInputField() {
        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every change, including programmatic ones such as clearing the field
                // after a send or restoring the saved draft.
                SocketClient.getInstance().notifyTyping();
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The limit is applied on a copy, so the loop's single-character deletes do
                    // not each re-enter this watcher; only one delete reaches the real text
                    // afterwards.
                    Editable editable = Editable.Factory.getInstance().newEditable(s);
                    String escaped = DatabaseUtils.sqlEscapeString(editable.toString());
                    // The limit of 365 applies to the SQL-escaped form, which wraps the text in
                    // quotes and doubles each single quote. Example: 363 plain characters escape
                    // to 365 and stay, while 364 escape to 366, so one character is cut from the
                    // end. Text containing quotes is cut shorter, since each quote counts twice.
                    int inputLimit = 365;
                    int length = escaped.length();
                    int position = editable.length();
                    while (length > inputLimit) {
                        editable = editable.delete(position - 1, position);
                        position = editable.length();
                        escaped = DatabaseUtils.sqlEscapeString(editable.toString());
                        length = escaped.length();
                    }
                    // Cuts the real text to the length the copy ended with. When this removes
                    // characters, the watcher runs again and finds the text within the limit; when
                    // the text already fits, position equals the length and nothing is removed.
                    s.delete(position, s.length());
                    // The send button is tinted as enabled only when the text has something other
                    // than whitespace.
                    if (s.length() > 0 && !s.toString().trim().isEmpty()) {
                        LocalizationManager.getInstance().tintButton(sendButton, ColorIds.sendEnabled);
                    } else {
                        LocalizationManager.getInstance().tintButton(sendButton, ColorIds.sendDisabled);
                    }
                } catch (Exception e) {
                    Helpchatter.getInstance().logError("HelpchatterActivity.afterTextChanged: error=" + e);
                }
            }
        });

        inputField.setOnFocusChangeListener(this::onFocusChanged);

        // A saved draft is restored once and then cleared in Helpchatter so it is not restored
        // again. setText runs the watcher above, which applies the length limit and the button
        // tint.
        String text = Helpchatter.getInstance().getChatInputText();
        if (!text.isEmpty()) {
            inputField.setText(text);
            Helpchatter.setChatInputText("");
        }
    }

    /**
     * Focus listener on the input field. On focus gain, scrolls the list down so the newest
     * message is visible above the (possibly newly-shown) keyboard.
     */
    public final void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) scrollToBottom();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupSendButton() {
        FrameLayout sendButtonFrameLayout = findViewById(ViewIds.sendButtonFrame);
        // Both listeners sit on the surrounding frame, while onSendTouch changes the image of
        // sendButton inside it.
        sendButtonFrameLayout.setOnClickListener(this::onSendClick);
        sendButtonFrameLayout.setOnTouchListener(this::onSendTouch);
    }

    /**
     * Click listener on the send button. Reads and clears the input, then sends a text
     * message if the text is not empty.
     */
    public final void onSendClick(View v) {
        String text = inputField.getText().toString();
        // The field is cleared even when the text is only whitespace, so blank input is dropped
        // without a message.
        inputField.getText().clear();
        if (!text.isEmpty() && !text.trim().isEmpty()) {
            // A null attachment sets no pendingMessage and leaves the sending flag untouched, so
            // text can still be sent during an attachment upload.
            sendMessage(text, null, null);
        }
    }

    /**
     * Touch listener on the send button. Swaps the button drawable between its pressed and
     * normal states on touch-down/up when there is input text. Returns false so the click
     * still fires.
     */
    public final boolean onSendTouch(View view, MotionEvent motionEvent) {
        String text = inputField.getText().toString();
        // The pressed image is shown only while there is text to send; with an empty field the
        // button keeps its image.
        if (!text.isEmpty() && !text.trim().isEmpty()) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                sendButton.setImageResource(DrawableIds.sendButtonNormal);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                sendButton.setImageResource(DrawableIds.sendButtonPressed);
            }
        }
        return false;
    }

    public final void setupImageButton() {
        FrameLayout imageButton = findViewById(ViewIds.imageButtonFrame);
        // The frame is hidden when image sending is not allowed, and the click listener is then
        // never attached.
        boolean canSendingImage = Helpchatter.getInstance().canSendingImage();
        int imagePickerButtonVisibility = canSendingImage ? View.VISIBLE : View.GONE;
        imageButton.setVisibility(imagePickerButtonVisibility);
        if (canSendingImage) {
            ImageButton imgButton = findViewById(ViewIds.imageButton);
            imgButton.setOnClickListener(this::onImageButtonClick);
        }
    }

    private void onImageButtonClick(View v) {
        pickImage();
    }

    public final void setupVideoPicker() {
        FrameLayout videoButton = findViewById(ViewIds.videoButtonFrame);
        boolean canSendingVideo = Helpchatter.getInstance().canSendingVideo();
        // Works like the image button, gated by canSendingVideo instead.
        int videoPickerButtonVisibility = canSendingVideo ? View.VISIBLE : View.GONE;
        videoButton.setVisibility(videoPickerButtonVisibility);
        if (canSendingVideo) {
            ImageButton vidButton = findViewById(ViewIds.videoButton);
            vidButton.setOnClickListener(this::onVideoButtonClick);
        }
    }

    private void onVideoButtonClick(View v) {
        pickVideo();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupBackClick() {
        FrameLayout backButtonFrame = findViewById(ViewIds.backButtonFrame);
        backButtonFrame.setOnClickListener(this::onBackPressedClick);
    }

    /**
     * Click listener on the action bar's back area. Notifies the chat manager and
     * delegates to the system back handler.
     */
    public final void onBackPressedClick(View v) {
        ChatManager.getInstance().onChatClosed();
        onBackPressed();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupScreenshotButton() {
        FrameLayout screenshotButtonLayout = findViewById(ViewIds.screenshotButtonFrame);
        // With screenshots disabled the frame is hidden and gets no listeners.
        if (!ScreenshotManager.getInstance().isEnabled()) {
            screenshotButtonLayout.setVisibility(View.GONE);
        } else {
            screenshotButtonLayout.setOnClickListener(this::openChatFromView);
            ImageButton screenshot = findViewById(ViewIds.screenshotButton);
            // The touch listener tints the inner screenshot button while its frame is pressed.
            // onButtonTouch returns false, so the click still reaches openChatFromView.
            screenshotButtonLayout.setOnTouchListener((v, e) -> onButtonTouch(screenshot, v, e));
        }
    }

    public final void openChatFromView(View v) {
        ChatSession.open(this);
    }

    /**
     * Generic touch handler. Applies or clears a color filter on the icon button based on
     * whether the user is touching (ACTION_DOWN) or has released (ACTION_UP). Always
     * returns false so clicks still fire.
     */
    public final boolean onButtonTouch(ImageButton button, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
            button.clearColorFilter();
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            button.setColorFilter(getResources().getColor(ColorIds.buttonPressed));
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routed by request code only; each handler checks resultCode and data itself.
        switch (requestCode) {
            case REQUEST_VIDEO_PICK:
                handleVideoPicked(resultCode, data);
                break;
            case REQUEST_IMAGE_PICK:
                onImagePicked(resultCode, data);
                break;
        }
    }

    public final void pickImage() {
        // The busy check comes first, so a tap during an upload gets the throttled toast, while a
        // tap with a chooser already open is ignored without a message.
        if (sending) {
            showBusyToast();
            return;
        }
        if (pickerOpen) return;
        // Set before launching the chooser. It is reset in onImagePicked, or just below if the
        // launch throws, for example when no app can handle the intent.
        pickerOpen = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        String chooserTitle = getResources().getString(StringIds.chooseImage);
        try {
            startActivityForResult(Intent.createChooser(intent, chooserTitle), REQUEST_IMAGE_PICK);
        } catch (Exception ex) {
            pickerOpen = false;
            Toast.makeText(currentActivity, StringIds.pickerError, Toast.LENGTH_SHORT).show();
        }
    }

    public final void onImagePicked(int resultCode, Intent data) {
        // The picker counts as closed in every case. A cancelled pick or one without data also
        // clears sending, but the later early returns leave that flag as it is.
        pickerOpen = false;
        if (resultCode != RESULT_OK || data == null) {
            sending = false;
            return;
        }
        Uri imageUri = data.getData();
        if (imageUri == null) return;

        AttachmentHelper helper = AttachmentHelper.forImage();
        ContentResolver resolver = getContentResolver();
        // readInfo must succeed before validate runs, and either one failing stops the flow
        // without sending anything.
        if (!helper.readInfo(imageUri, resolver) || !helper.validate(this)) return;

        // The send continues only after checkStorageAndProceed accepts the helper's memoryNeeded;
        // onPhotoPicked then prepares and sends the image.
        LocalizationManager.getInstance().checkStorageAndProceed(this, helper.memoryNeeded, () -> onPhotoPicked(helper, imageUri, resolver), null);
    }

    /**
     * Clears the sending flag once the photo message was sent.
     */
    public final void clearPhotoSending() {
        sending = false;
    }

    /**
     * Same flow as pickImage, with the video type and REQUEST_VIDEO_PICK and the same two guards
     * in the same order.
     */
    public final void pickVideo() {
        if (sending) {
            showBusyToast();
            return;
        }
        if (pickerOpen) return;
        pickerOpen = true;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        String chooserTitle = getResources().getString(StringIds.chooseVideo);
        try {
            startActivityForResult(Intent.createChooser(intent, chooserTitle), REQUEST_VIDEO_PICK);
        } catch (Exception ex) {
            pickerOpen = false;
            Toast.makeText(currentActivity, StringIds.pickerError, Toast.LENGTH_SHORT).show();
        }
    }

    public final void handleVideoPicked(int resultCode, Intent data) {
        // Mirrors onImagePicked; onVideoPicked runs only after the storage check passes.
        pickerOpen = false;
        if (resultCode != RESULT_OK || data == null) {
            sending = false;
            return;
        }
        Uri videoUri = data.getData();
        if (videoUri == null) return;

        AttachmentHelper helper = AttachmentHelper.forVideo();
        ContentResolver resolver = getContentResolver();
        if (!helper.readInfo(videoUri, resolver) || !helper.validate(this)) return;

        LocalizationManager.getInstance().checkStorageAndProceed(this, helper.memoryNeeded, () -> onVideoPicked(helper, videoUri, resolver), null);
    }

    /**
     * Clears the sending flag once the video message was sent.
     */
    public final void clearVideoSending() {
        sending = false;
    }

    /**
     * Removes the pending attachment message, reports the chat as in background and
     * notifies the chat manager. With {@code active} false, does nothing once after
     * {@link #markSkipResume()}.
     */
    public final void setChatActive(boolean active) {
        // Trace for active false: after markSkipResume, keepAlive is read and cleared and the
        // method returns before any report, so only that one pause is skipped. Without the flag,
        // the pending attachment message is removed, background state true is sent and
        // onChatClosed runs. With active true, the same removal and the same two calls run.
        if (active) {
            if (pendingMessage != null) {
                removeMessageOnUi(pendingMessage);
            }
        } else {
            boolean skip = keepAlive;
            keepAlive = false;
            if (!skip && pendingMessage != null) {
                removeMessageOnUi(pendingMessage);
            }
            if (skip) return;
        }
        SocketClient.getInstance().sendBackgroundState(true);
        ChatManager.getInstance().onChatClosed();
    }

    /**
     * Sends a chat message. A message with an attachment is tracked as {@code pendingMessage}
     * until the server acknowledges it. The scroll-to-bottom always runs on the UI thread;
     * the completion callback is invoked after {@code onMessageSent} handled the ack.
     *
     * @param text     Message text, or one of the attachment placeholder strings.
     * @param attachment Pending attachment, or {@code null} for a plain text message.
     * @param callback Optional completion callback.
     */
    public final void sendMessage(
            String text,
            AttachmentHelper attachment,
            CompletionCallback callback) {
        ChatManager chat = ChatManager.getInstance();
        // The local clock time is the message's first timestamp; handleSendResult later passes the
        // server's timestamp to markSent.
        ChatMessage msg = chat.createMessage(System.currentTimeMillis(), text, attachment);

        if (attachment != null) {
            // Only attachment messages are tracked, so a text message sent meanwhile does not
            // replace the pending upload.
            this.pendingMessage = msg;
        }

        // Emit message to server
        SocketClient.getInstance().sendRequest(msg, new SendCallback() {
            @Override
            public void onStatusChanged(String progressText, MessageStatus status) {
                // Progress text and status updates from SocketClient are stored on this message
                // and handed to the adapter.
                msg.setProgressText(progressText);
                adapter.updateStatus(msg, status);
            }

            @Override
            public boolean isSending() {
                // Read at the moment SocketClient asks, so it gives the current flag rather than
                // its value when the request was made.
                return sending;
            }
        }, args -> onMessageSent(msg, callback, attachment, args));

        // Scroll the UI so this new outgoing message is visible.
        runOnUiThread(() -> scrollToBottomOnUi());
    }

    public final void scrollToBottomOnUi() {
        scrollToBottom();
    }

    /**
     * Handler for the message response. Saves the server-assigned timestamp,
     * invokes the completion callback, and releases the attachment.
     *
     * @param msg      The message that was sent.
     * @param callback Completion callback, may be {@code null}.
     * @param helper   Attachment helper, may be {@code null}.
     * @param args     Socket.IO ack arguments; {@code args[0]} is a JSONObject response.
     */
    public final void onMessageSent(
            ChatMessage msg,
            CompletionCallback callback,
            AttachmentHelper helper,
            Object[] args) {
        // args[0] must be the JSON response. The result is recorded first, then the callback runs
        // (for attachments it clears sending), and the temp file is deleted last.
        JSONObject data = (JSONObject) args[0];
        handleSendResult(msg, data);

        // The callback runs even when handleSendResult could not parse the response, so the
        // sending flag is still cleared after an unusable ack.
        if (callback != null) callback.onComplete();

        // Release the attachment of the sent message.
        if (helper != null) helper.deleteTempFile();
    }

    public final void onMessageAdded(ChatMessage msg) {
        updateEmptyState();
        adapter.notifyDataSetChanged();

        ChatManager chat = ChatManager.getInstance();
        // Only the newest message triggers a scroll. The 100 ms delay posts it after the current
        // UI work, so it runs once the data change has been handled.
        if (chat.isLastMessage(msg)) postDelayedScroll();
    }

    public final void postDelayedScroll() {
        // Called from onMessageAdded on the UI thread, so new Handler() binds to the main Looper.
        // The handler is tracked so onDestroy can cancel it, and it removes itself when it runs.
        Handler handler = new Handler();
        handler.postDelayed(() -> onPendingHandlerRun(handler), 100);
        pendingHandlers.add(handler);
    }

    public final void scrollToTop() {
        // Used after pull-to-refresh has loaded older messages, so the start of the list comes
        // into view.
        messageList.scrollToPosition(0);
    }

    public final void onSocketConnect(Object[] args) {
        Helpchatter.getInstance().debugLog("socket connect success");
        // socketConnected stops onMetaDataLoaded from scheduling more retries. SocketClient's own
        // flag is set too, and the disconnect and reconnect listeners also update it.
        socketConnected = true;
        SocketClient.getInstance().connected = true;
        SocketClient.getInstance().sendSocketInfo();
        fetchAppInfo();
    }

    public final void fetchAppInfo() {
        ServerApiHelper.getInstance().getAppInfo(this::onAppInfoResult);
    }

    public final void onAppInfoResult(boolean isSuccess, String data) {
        Helpchatter.getInstance().debugLog("getAppInfo: isSuccess=" + isSuccess + ",data=" + data);
        // On any failure the chain stops here, so no messages are fetched and the loading bar
        // stays visible.
        if (!isSuccess || data == null || data.isEmpty()) return;

        Helpchatter.getInstance().setAppInfo(data);
        fetchNewMessages();
    }

    public final void fetchNewMessages() {
        ChatManager chatManager = ChatManager.getInstance();
        // Timestamps act as the cursor. Example: a last timestamp of 1000 asks for messages from
        // 1001 on, so the newest stored message is not downloaded again.
        long lastId = chatManager.getLastTimestamp();
        ServerApiHelper.getInstance().getNewMessages(lastId + 1, (isSuccess, data) -> onNewMessagesDownloaded(chatManager, isSuccess, data));
    }

    public final void onNewMessagesDownloaded(ChatManager chatManager, boolean isSuccess, String data) {
        try {
            Helpchatter.getInstance().debugLog("downloadNewMessages: isSuccess=" + isSuccess + ",data=" + data);
            if (isSuccess && data != null) {
                JSONArray messages = new JSONArray(data);
                // Messages are added one at a time through callbacks, and onMessageBatchDone runs
                // once after the last one. If the request fails, nothing is added and the loading
                // bar is left as it is.
                downloadNewMessagesFrom(messages, 0, () -> onMessageBatchDone(chatManager));
            }
        }
        catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.downloadNewMessages: error=" + e);
        }
    }

    /**
     * Serial async loop: each addDownloadedMessage call hands control back through
     * onDownloadMessage with the next index. Example: three messages go 0, 1, 2, and then index 3
     * equals the length, so the callback runs. A JSON error at any index ends the loop early,
     * skips the rest and still runs the callback.
     */
    public final void downloadNewMessagesFrom(JSONArray messages, int index, CompletionCallback callback) {
        try {
            if (index < messages.length()) {
                JSONObject message = messages.getJSONObject(index);
                ChatManager chatManager = ChatManager.getInstance();
                chatManager.addDownloadedMessage(message, () -> onDownloadMessage(messages, index, callback));
            }
            else {
                callback.onComplete();
            }
        }
        catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onDownloadMessage: error=" + e);
            callback.onComplete();
        }
    }

    public final void onDownloadMessage(JSONArray messages, int index, CompletionCallback callback) {
        downloadNewMessagesFrom(messages, index + 1, callback);
    }

    public final void onMessageBatchDone(ChatManager chatManager) {
        // The welcome message is added only when there are neither visible nor hidden messages,
        // that is, for a chat with no history at all.
        if (chatManager.getMessageCount() == 0 && chatManager.getHiddenMessageCount() == 0) {
            chatManager.addWelcomeMessage(this);
        }
        // The finishing steps touch views, so they are posted to the UI thread.
        runOnUiThread(this::onLoadingFinished);
    }

    private void onLoadingFinished() {
        adapter.notifyDataSetChanged();
        scrollToBottom();

        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // After the first load, the resend chain starts; it ends by sending any stored shake
        // screenshot.
        resendFailedMessage();
    }

    public final void setupRefresh() {
        refreshLayout.setOnRefreshListener(this::onRefresh);
        // Pull-to-refresh asks the server for older messages, so it is enabled only when no hidden
        // local messages remain; scrollAfterAppend enables it once the last hidden page is shown.
        boolean noneHidden = ChatManager.getInstance().getHiddenMessageCount() == 0;
        refreshLayout.setEnabled(noneHidden);
    }

    public final void onRefresh() {
        ChatManager chat = ChatManager.getInstance();

        int startIndex = chat.getMessageCount();
        boolean initialFetch = startIndex == 0;

        // An empty list or remaining hidden local messages mean no server request; the spinner is
        // stopped at once.
        if (initialFetch || chat.getHiddenMessageCount() > 0) {
            stopRefreshing();
            return;
        }

        // The first item's timestamp is the cursor passed to getOldMessages.
        long oldId = chat.messages.get(0).getTimestamp();
        ServerApiHelper.getInstance().getOldMessages(
                oldId,
                (isSuccess, data) -> onOldMessagesDownloaded(isSuccess, data));
    }

    public final void onOldMessagesDownloaded(boolean isSuccess, String data) {
        try {
            Helpchatter.getInstance().debugLog("downloadOldMessages: isSuccess=" + isSuccess + ",data=" + data);
            if (!isSuccess || data == null || data.isEmpty()) {
                runOnUiThread(this::stopRefreshingError);
                return;
            }

            JSONArray messages = new JSONArray(data);
            // The array is walked from its last element down to index 0, one async insert at a
            // time. Example: three elements go 2, 1, 0 and then -1, which runs
            // refreshAfterOldMessages.
            insertMessagesFrom(messages, messages.length() - 1, this::refreshAfterOldMessages);
        }
        catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.downloadOldMessages: error=" + e);
            runOnUiThread(this::stopRefreshing);
        }
    }

    public final void insertMessagesFrom(JSONArray messages, int index, CompletionCallback callback) {
        try {
            if (index >= 0) {
                JSONObject messageData = messages.getJSONObject(index);
                ChatManager chatManager = ChatManager.getInstance();
                chatManager.insertOldMessage(messageData, () -> insertMessagesBackwards(messages, index, callback));
            }
            else {
                callback.onComplete();
            }
        }
        catch (JSONException e) {
            // A JSON error ends the walk early but still runs the callback, so the list is redrawn
            // and the refresh spinner stops.
            Helpchatter.getInstance().logError("HelpchatterActivity.onInsertMessage: error=" + e);
            callback.onComplete();
        }
    }

    public final void insertMessagesBackwards(JSONArray messages, int index, CompletionCallback callback) {
        insertMessagesFrom(messages, index - 1, callback);
    }

    public final void refreshAfterOldMessages() {
        runOnUiThread(this::refreshListAndStop);
    }

    public final void refreshListAndStop() {
        // Runs on the UI thread once the backward walk has finished.
        adapter.notifyDataSetChanged();
        scrollToTop();
        stopRefreshing();
    }

    public final void stopRefreshingError() {
        stopRefreshing();
    }

    /**
     * Removes a message from both the RecyclerView and the chat manager. If it was the
     * message tracked as {@code pendingMessage}, clears it. Also clears the sending flag
     * so future picks aren't blocked.
     */
    public final void removeMessage(ChatMessage msg) {
        adapter.removeMessage(msg);
        ChatManager.getInstance().deleteMessage(msg);
        if (msg == pendingMessage) pendingMessage = null;
        sending = false;
    }

    public final void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    //------------------------------------------------------------------------------
    // Receive Message Methods
    //------------------------------------------------------------------------------

    public final void onSocketMessage(Object[] args) {
        Helpchatter.getInstance().debugLog("socket onMessage: " + args[0]);
        JSONObject data = (JSONObject) args[0];
        handleIncomingMessage(data);
        // An incoming message ends any running typing animation, so the dots disappear once the
        // other side's message arrives.
        stopTypingAnimation();
    }

    public final void handleIncomingMessage(JSONObject data) {
        ChatManager chat = ChatManager.getInstance();
        // refreshMessagesOnUi is passed as the callback, so the list is redrawn only after
        // ChatManager has stored the message.
        chat.addIncomingMessage(data, this::refreshMessagesOnUi);
    }

    public final void refreshMessagesOnUi() {
        runOnUiThread(this::refreshAllMessages);
    }

    public final void refreshAllMessages() {
        updateEmptyState();
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    public final void onSocketDisconnect(Object[] args) {
        Helpchatter.getInstance().debugLog("socket onDisconnect: " + args[0]);
        // The spinner stays until a later load hides it. Metadata is logged again only while a
        // foreground check passes, tried with both the configured bundle id and this app's package
        // name.
        SocketClient.getInstance().connected = false;
        runOnUiThread(this::showLoadingSpinner);
        if (LocalizationManager.getInstance().isProcessForeground(currentActivity, Helpchatter.getInstance().getBundleId()) ||
                LocalizationManager.getInstance().isProcessForeground(currentActivity, getPackageName())) {
            logSessionMetaData();
        }
    }

    //------------------------------------------------------------------------------
    // Send/Receive typing events
    //------------------------------------------------------------------------------

    public Timer typingTimer;
    /**
     * typingFrame selects the dot count (0 to 2); typingTick counts timer runs since the last
     * typing event, up to 50.
     */
    public int typingFrame;
    public int typingTick;
    public TextView typingIndicator;

    /**
     * typingTimer is non-null while the dot animation runs and null when idle. It is created in
     * the typing listener and cleared only in stopTyping. This quick check avoids posting when
     * nothing runs.
     */
    public final void stopTypingAnimation() {
        if (typingTimer == null) return;
        runOnUiThread(this::stopTyping);
    }

    public final void stopTyping() {
        // Must run on the UI thread. Two stops can be queued before the first runs, e.g. two
        // incoming messages in quick succession; the second then finds the timer already gone.
        if (typingTimer == null) return;
        typingIndicator.setVisibility(View.GONE);

        // Counters are reset so the next animation starts from one dot and a full 10 s countdown.
        typingTick = 0;
        typingFrame = 0;

        typingTimer.cancel();
        typingTimer = null;
    }

    //------------------------------------------------------------------------------
    // Send/Receive message events
    //------------------------------------------------------------------------------

    /**
     * Clears the sending flag and loads older messages if the list can't scroll.
     */
    public final void onShakePhotoSent() {
        sending = false;
        loadMoreIfAtTop();
    }

    /**
     * Loads older local messages when the list is too short to scroll in either direction.
     */
    public final void loadMoreIfAtTop() {
        // When the list is too short to scroll in either direction, the scroll listener never sees
        // an idle stop at the top, so the next hidden page is loaded directly.
        if (!messageList.canScrollVertically(-1) && !messageList.canScrollVertically(1)) {
            fetchOlderMessages();
        }
    }

    public final void fetchOlderMessages() {
        ChatManager chat = ChatManager.getInstance();
        int hiddenCount = chat.getHiddenMessageCount();
        if (hiddenCount == 0) return;

        // Read before loading; scrollAfterAppend treats -1 as no item having been visible.
        int originalIndex = layoutManager.findFirstVisibleItemPosition();
        // Example: 23 hidden messages load as pages of 10, 10 and 3; with none left the method
        // returns before reading the layout.
        int pageSize = 10;

        int offset = Math.min(hiddenCount, pageSize);
        chat.loadOlderMessages(offset, () -> notifyInsertedOnUi(chat, originalIndex, offset));
    }

    public final void notifyInsertedOnUi(ChatManager chat, int originalIndex, int offset) {
        runOnUiThread(() -> scrollAfterAppend(chat, originalIndex, offset));
    }

    public final void scrollAfterAppend(ChatManager chat, int originalIndex, int offset) {
        adapter.notifyDataSetChanged();

        // Once all hidden messages are shown, pull-to-refresh can ask the server for older ones.
        if (chat.getHiddenMessageCount() == 0) {
            refreshLayout.setEnabled(true);
        }

        // Example: after a page of 10, position 11 is scrolled to the top, but only if the list
        // has more than 11 items and an item was visible before the load.
        if (originalIndex != -1 && offset + 1 < layoutManager.getItemCount()) {
            layoutManager.scrollToPositionWithOffset(offset + 1, 0);
        }
    }

    public final void sendShakeScreenshot() {
        // ScreenshotManager.screenshot is static and is cleared before sending, so the same
        // screenshot is not sent twice. Both branches end in loadMoreIfAtTop, the send branch
        // through onShakePhotoSent.
        if (ScreenshotManager.screenshot != null) {
            Helpchatter.getInstance().debugLog("sendShakeScreenshotMessage");
            AttachmentHelper helper = AttachmentHelper.fromScreenshot(ScreenshotManager.screenshot);
            ScreenshotManager.clearScreenshot();
            // Blocks new picks until onShakePhotoSent clears the flag after the ack.
            sending = true;
            sendMessage(
                    "(photo)",
                    helper,
                    this::onShakePhotoSent);
        } else {
            loadMoreIfAtTop();
        }
    }

    public final void resendFailedMessage() {
        // Resend chain: one failed message at a time, each only after the previous ack. Example:
        // failed messages A and B resend A, then on success B, then find none, clear sending,
        // redraw the list and move on to sendShakeScreenshot. A failed ack clears sending and ends
        // the chain, so the screenshot step is not reached.
        ChatMessage failedMessage = ChatManager.getInstance().getFailedMessage();
        if (failedMessage != null) {
            if (failedMessage.isPhoto() || failedMessage.isVideo()) {
                // Attachment resends set sending so new picks wait; text resends leave the flag as
                // it is.
                sending = true;
            }

            Helpchatter.getInstance().debugLog("resendFailedMessage");

            SocketClient.getInstance().sendRequest(failedMessage, new SendCallback() {
                @Override
                public void onStatusChanged(String progressText, MessageStatus status) {
                    failedMessage.setProgressText(progressText);
                    adapter.updateStatus(failedMessage, status);
                }

                @Override
                public boolean isSending() {
                    return sending;
                }
            }, args -> onResendResult(failedMessage, args));
        } else {
            sending = false;
            runOnUiThread(this::updateAdapterBottom);
            sendShakeScreenshot();
        }
    }

    public final void updateAdapterBottom() {
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Handler for the resend response. On success, continues the resend chain
     * recursively; on failure, clears the sending flag so the user can retry.
     *
     * @param msg  The message that was resent.
     * @param args Socket.IO ack arguments; {@code args[0]} is a JSONObject response.
     */
    public final void onResendResult(ChatMessage msg, Object[] args) {
        JSONObject data = (JSONObject) args[0];
        boolean success = handleResendResult(msg, data);

        if (success) {
            resendFailedMessage();
        } else {
            sending = false;
        }
    }

    public final void handleSendResult(ChatMessage msg, JSONObject data) {
        ChatManager chat = ChatManager.getInstance();
        try {
            // The ack must contain "timestamp"; "video" is optional and becomes an empty string.
            // If timestamp is missing, the error is logged, the status is not set to completed and
            // pendingMessage is kept.
            long timestamp = data.getLong("timestamp");
            String videoUrl = data.has("video") ? data.getString("video") : "";
            chat.markSent(msg, timestamp, videoUrl);
            adapter.updateStatus(msg, MessageStatus.COMPLETED);

            if (msg == pendingMessage) {
                pendingMessage = null;
            }
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onEndSendMessage: error=" + e);
        }
    }

    /**
     * Handles a resend-message response. On success, stores the server timestamp on the
     * message; on error, logs it and reports failure.
     *
     * @param msg The message that was resent.
     * @param data  JSONObject response of the Socket.IO ack.
     * @return true if the resend succeeded and the chain should continue; false if it failed.
     */
    public final boolean handleResendResult(ChatMessage msg, JSONObject data) {
        ChatManager chat = ChatManager.getInstance();
        try {
            long timestamp = data.getLong("timestamp");
            chat.markResent(msg, timestamp);
            return true;
        } catch (JSONException e) {
            Helpchatter.getInstance().logError("HelpchatterActivity.onResendMessage: error=" + e);
            return false;
        }
    }

    public final void onPhotoPicked(AttachmentHelper helper, Uri imageUri, ContentResolver resolver) {
        // sending is set only after the attachment is prepared, so a failed prepare leaves picking
        // open; clearPhotoSending clears it after the ack.
        if (!helper.prepareImage(imageUri, resolver)) return;
        sending = true;
        sendMessage(
                "(photo)",
                helper,
                this::clearPhotoSending);
    }

    public final void onVideoPicked(AttachmentHelper helper, Uri videoUri, ContentResolver resolver) {
        // Same steps as onPhotoPicked, with the video placeholder and clearVideoSending as the
        // callback.
        if (!helper.prepareVideo(videoUri, resolver)) return;
        sending = true;
        sendMessage(
                "(video)",
                helper,
                this::clearVideoSending);
    }

    public final void showBusyToast() {
        long now = System.currentTimeMillis();
        // Example: taps at 0, 500 and 1300 ms give toasts at 0 and 1300 ms. lastToastTime starts
        // at 0, so the first tap always shows one.
        if (now - lastToastTime < 1200) return;
        lastToastTime = now;
        showToast(StringIds.sendingInProgress);
    }

    public final void showToast(int message) {
        // No toast is shown for a finishing or destroyed activity. The previous toast is
        // cancelled, so a new message replaces it instead of waiting behind it.
        if (isFinishing() || isDestroyed()) return;

        if (toast != null) toast.cancel();

        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
