/*
 * Shows a chat conversation in a RecyclerView, choosing one of nine row layouts for each message
 * from its kind (notice, rating prompt, survey) or from its sender and media type. getItemViewType
 * turns a message into a type code. onCreateViewHolder inflates that type's layout from layoutIds
 * and builds the matching holder, and onBindViewHolder fills it. Client photo and video holders
 * are registered in viewHolders while bound, so that updateStatus can throttle upload progress and
 * post applyStatus to the UI thread to patch those rows in place. Holders send clicks back to the
 * activity, to the app store link or to the photo and video viewers.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvolor.hcframework.ui.VideoViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the raw RecyclerView.Adapter type, so creation and binding work on the base ViewHolder
 * and cast it by view type.
 */
public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType and used as keys of layoutIds: 1 to 3 for
     * special messages, 10 to 12 for client and 20 to 22 for server, each range in the order text,
     * photo, video.
     */
    private static final int SystemNotice = 1;
    private static final int AskRating = 2;
    private static final int ChatSurvey = 3;
    private static final int ClientText = 10;
    private static final int ClientPhoto = 11;
    private static final int ClientVideo = 12;
    private static final int ServerText = 20;
    private static final int ServerPhoto = 21;
    private static final int ServerVideo = 22;

    /**
     * Used to start activities, resolve colours and feed the image and thumbnail loaders of every
     * holder.
     */
    public Context context;
    /**
     * Receives survey updates, row removal requests and markSkipResume calls made before a viewer
     * is opened.
     */
    public HelpchatterActivity activity;
    /**
     * Backing list kept by reference, so the caller's changes are visible here; its indexes are
     * the adapter positions given to notifyItemRemoved and notifyItemChanged.
     */
    public List<ChatMessage> messages;

    /**
     * View type to layout resource; onCreateViewHolder inflates only types found here.
     */
    public Map<Integer, Integer> layoutIds;
    /**
     * SystemClock.elapsedRealtime of the last status accepted by updateStatus; 0 means none yet,
     * so the first upload update is never dropped.
     */
    public long lastStatusTime = 0;
    /**
     * Client photo and video messages mapped to the holder showing them; entries are added on bind
     * and removed on recycle, on removeMessage and on completion with a nonzero id.
     */
    public Map<ChatMessage, RecyclerView.ViewHolder> viewHolders;

    public MessageAdapter(Context context, HelpchatterActivity activity, List<ChatMessage> messages) {
        this.context = context;
        this.activity = activity;
        this.messages = messages;

        this.lastStatusTime = 0;
        this.viewHolders = new HashMap<>();

        this.layoutIds = new HashMap<>();
        this.layoutIds.put(SystemNotice, LayoutIds.messageSystemNotice);
        this.layoutIds.put(AskRating, LayoutIds.messageAskRating);
        this.layoutIds.put(ChatSurvey, LayoutIds.messageChatSurvey);

        this.layoutIds.put(ClientText, LayoutIds.messageClientText);
        this.layoutIds.put(ClientPhoto, LayoutIds.messageClientPhoto);
        this.layoutIds.put(ClientVideo, LayoutIds.messageClientVideo);

        this.layoutIds.put(ServerText, LayoutIds.messageServerText);
        this.layoutIds.put(ServerPhoto, LayoutIds.messageServerPhoto);
        this.layoutIds.put(ServerVideo, LayoutIds.messageServerVideo);
    }

    // --------------------------------------
    // Public methods
    // --------------------------------------
    public final void removeMessage(ChatMessage message) {
        // UI thread
        this.viewHolders.remove(message);

        // indexOf matches by equals; a message not in the list gives -1 and changes nothing,
        // otherwise only the first match is removed and announced, so only that row animates out.
        int index = this.messages.indexOf(message);
        if(index != -1) {
            this.messages.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Updates one message's row after a status change. Must run on the UI thread; updateStatus
     * posts here for that reason. Photo rows are updated in place. Video rows are updated in place
     * until they complete with a nonzero id; then the row is rebound, as a text row is then. Any
     * other message is simply rebound.
     */
    public final void applyStatus(ChatMessage message, MessageStatus status) {
        // UI thread
        if (message.isPhoto()) {
            // Only ClientPhoto binds register photo messages, so the cast matches; a server photo
            // or a row not on screen gives null and nothing is patched.
            ClientPhotoHolder holder = (ClientPhotoHolder)this.viewHolders.get(message);
            if(holder != null) {
                holder.updateStatus(message, status);

                // Unregistering after completion with a nonzero id stops later statuses from
                // patching this holder; with id 0 the holder stays registered.
                if(status == MessageStatus.COMPLETED) {
                    if(message.getId() != 0) {
                        this.viewHolders.remove(message);
                    }
                }
            }
        } else if(message.isText() || message.isVideo()) {
            // A message completed with a nonzero id is rebound, so bind redraws the whole row from
            // the message's current state instead of patching the time text and action button.
            if(status == MessageStatus.COMPLETED) {
                if(message.getId() != 0) {
                    this.viewHolders.remove(message);

                    int index = this.messages.indexOf(message);
                    if(index != -1) {
                        notifyItemChanged(index);
                    }
                    return;
                }
            }

            // Only client video rows are registered here; a client text row has its own holder and
            // is found in none, so it changes only when rebound on completion.
            ClientVideoHolder holder = (ClientVideoHolder)this.viewHolders.get(message);
            if(holder != null) {
                holder.updateStatus(message, status);
            }
        } else {
            // A message that is no longer in the list gives -1 and no rebind is requested.
            int index = this.messages.indexOf(message);
            if(index != -1) {
                notifyItemChanged(index);
            }
        }
    }

    public void removeMessageAsync(ChatMessage message) {
        // List changes and adapter notifications must run on the UI thread, so the removal is
        // posted to the current activity rather than run on the caller's thread.
        HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> {
            this.removeMessage(message);
        });
    }

    public void updateStatus(ChatMessage message, MessageStatus status) {
        // Upload progress updates are throttled to one per second
        boolean isUploading = status == MessageStatus.UPLOADING;
        // Example: UPLOADING at 5000 ms is accepted; a second at 5600 ms gives 600 < 1000 and is
        // dropped without updating lastStatusTime; one at 6100 ms passes. Statuses other than
        // UPLOADING always pass.
        if (this.lastStatusTime != 0 && isUploading) {
            if (SystemClock.elapsedRealtime() - lastStatusTime < 1000) {
                return;
            }
        }
        // Set for every accepted status, so an UPLOADING that arrives within a second after a
        // COMPLETED or any other accepted status is dropped too.
        lastStatusTime = SystemClock.elapsedRealtime();

        // applyStatus touches views and notifies the adapter, so it is posted to the UI thread; a
        // dropped progress update is never replayed, and the row keeps the last accepted one.
        HelpchatterActivity.getCurrentActivity().runOnUiThread(() -> {
            this.applyStatus(message, status);
        });
    }

    // --------------------------------------
    // RecyclerView.Adapter<VH>
    // --------------------------------------
    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = this.messages.get(position);
        // The kind checks come before the sender check, so a notice, rating prompt or survey gets
        // its own type whoever sent it.
        if (message.isSystemNotice()) {
            return SystemNotice;
        } else if (message.isAskRating()) {
            return AskRating;
        } else if (message.isChatSurvey()) {
            return ChatSurvey;
        }
        else if(message.getSenderType() == ChatMessage.SenderType.Client) {
            if (message.isPhoto()) {
                return ClientPhoto;
            } else if(message.isVideo()) {
                // Client text, and any client message that is neither photo nor video, gets the
                // ClientText type below.
                return ClientVideo;
            }
            return ClientText;
        } else {
            if (message.isPhoto()) {
                return ServerPhoto;
            } else if(message.isVideo()) {
                return ServerVideo;
            }
            return ServerText;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = this.messages.get(position);
        // The holder's view type is the one getItemViewType gave for this position, so each cast
        // matches the holder built for that type in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case SystemNotice -> ((SystemNoticeHolder)holder).bind(message);
            case AskRating -> ((AskRatingMessageHolder)holder).bind(message);
            case ChatSurvey -> ((ChatSurveyHolder)holder).bind(message);

            case ClientText -> ((LinkTextHolder) holder).bind(message);
            case ClientPhoto -> {
                // Keyed by message, so rebinding the same message replaces its entry; applyStatus
                // looks the row up through this map.
                this.viewHolders.put(message, holder);
                ((ClientPhotoHolder)holder).bind(message);
            }
            case ClientVideo -> {
                this.viewHolders.put(message, holder);
                ((ClientVideoHolder)holder).bind(message);
            }

            case ServerText -> ((ServerTextHolder) holder).bind(message);
            case ServerPhoto -> ((ServerPhotoHolder)holder).bind(message);
            case ServerVideo -> ((ServerVideoHolder)holder).bind(message);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only codes present in layoutIds are inflated; any other value returns before inflation.
        if(!this.layoutIds.containsKey(viewType)) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the layout's LayoutParams are resolved against it.
        View view = inflater.inflate(this.layoutIds.get(viewType), parent, false);
        switch (viewType) {
            case SystemNotice:
                return new SystemNoticeHolder(view);

            case AskRating: {
                return new AskRatingMessageHolder(view);
            }
            case ChatSurvey:{
                // The survey holder calls the activity after a rating or submit, so it gets the
                // activity once at creation and keeps it for every survey it is bound to later.
                ChatSurveyHolder holder = new ChatSurveyHolder(view);
                holder.setActivity(this.activity);
                return holder;
            }

            case ClientText:
                return new LinkTextHolder(view);
            case ClientPhoto:
                return new ClientPhotoHolder(view);
            case ClientVideo:
                return new ClientVideoHolder(view);

            case ServerText:
                return new ServerTextHolder(view);
            case ServerPhoto:
                return new ServerPhotoHolder(view);
            case ServerVideo:
                return new ServerVideoHolder(view);

            default:
                return null;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // A recycled holder no longer shows its message, so status updates must not reach it.
        this.viewHolders.values().removeIf(h -> h == holder);
        // Cancel pending thumbnail loads of recycled video holders.
        if(holder instanceof ClientVideoHolder) {
            ((ClientVideoHolder) holder).cancelLoader();
        } else if(holder instanceof ServerVideoHolder) {
            ((ServerVideoHolder) holder).cancelLoader();
        }

        // Called after the map cleanup and the loader cancellation, so the holder reaches the pool
        // without pending work tied to its old message.
        super.onViewRecycled(holder);
    }

    // ==========================================================
    // System notice
    // ==========================================================
    public class SystemNoticeHolder extends RecyclerView.ViewHolder {
        public TextView timeTextView;

        public SystemNoticeHolder(View view) {
            super(view);
            this.timeTextView = view.findViewById(ViewIds.noticeTimeText);
        }

        public void bind(ChatMessage message) {
            LocalizationManager localization = LocalizationManager.getInstance();
            // The message id is what formatDate receives, and its result is shown as the notice's
            // time.
            String timeText = localization.formatDate(message.getId());
            this.timeTextView.setText(timeText);
        }
    }

    // ==========================================================
    // Ask Rating
    // ==========================================================
    public class AskRatingMessageHolder extends RecyclerView.ViewHolder {
        public TextView contentTextView;
        public Button buttonView;

        public AskRatingMessageHolder(View view) {
            super(view);
            this.contentTextView = view.findViewById(ViewIds.contentText);
            this.buttonView = view.findViewById(ViewIds.rateButton);
        }

        public void bind(ChatMessage message) {
            // Reads the text currently in the view, so on a reused holder whose "{app_name}" was
            // already replaced, the text stays as it is.
            this.bindAppName(message);
            this.bindButtonStyle(message);

            // The listener is set again on each bind, so a click acts on the message bound now and
            // not on an earlier one.
            buttonView.setOnClickListener((v) -> {
                this.onRateClick(message, v);
            });
        }

        public final void onRateClick(ChatMessage message, View v) {
            this.openAppStore(message);
        }

        public final void openAppStore(ChatMessage message) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            // With an empty link the method only logs and returns, before the state is changed or
            // saved.
            if(appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.AskRatingMessageHolder: Open app store error! appStoreLink=null");
                return;
            }

            // The event is tagged only while the state is 1; once it is set to 2 below, later
            // clicks open the store without tagging again.
            if(message.getState() == 1) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }
            // State 2 is saved before the store opens, so the change is kept even if the app is
            // left right after.
            message.setState(2);
            ChatManager.getInstance().saveMessage(message);
            // Redraws every row, which makes bindButtonStyle show the inactive style for this
            // message's new state.
            notifyDataSetChanged();

            // ACTION_VIEW with the parsed link lets the system choose the app that opens it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            context.startActivity(intent);
        }

        public final void bindAppName(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            String contentText = this.contentTextView.getText().toString();
            contentText = contentText.replace("{app_name}", appName);
            this.contentTextView.setText(contentText);
        }

        public final void bindButtonStyle(ChatMessage message) {
            // State 1 gives the active background; any other state gives the inactive background
            // and the font colour.
            if(message.getState() == 1) {
                this.buttonView.setBackgroundResource(DrawableIds.buttonActive);
            } else {
                int fontColor = ContextCompat.getColor(context, ColorIds.font);
                this.buttonView.setTextColor(fontColor);
                this.buttonView.setBackgroundResource(DrawableIds.buttonInactive);
            }
        }
    }

    // ==========================================================
    // Chat survey
    // ==========================================================
    public class ChatSurveyHolder extends RecyclerView.ViewHolder {
        public HelpchatterActivity activity;

        public TextView titleText;
        public List<ImageButton> ratingButtons;
        public TextView descText;
        public Button firstButton;
        public Space spacer;

        public ConstraintLayout surveyLayout;
        public Button storeButton;
        public Button submitButton;


        public ChatSurveyHolder(View view) {
            super(view);

            // Filled in order star1 to star5, so index i is the star for rating i + 1;
            // bindRatingState reads exactly five entries.
            this.ratingButtons = new ArrayList<>();

            this.titleText = view.findViewById(ViewIds.contentText);

            this.ratingButtons.add(view.findViewById(ViewIds.star1));
            this.ratingButtons.add(view.findViewById(ViewIds.star2));
            this.ratingButtons.add(view.findViewById(ViewIds.star3));
            this.ratingButtons.add(view.findViewById(ViewIds.star4));
            this.ratingButtons.add(view.findViewById(ViewIds.star5));

            this.descText = view.findViewById(ViewIds.surveyDescText);
            this.firstButton = view.findViewById(ViewIds.surveyFirstButton);
            this.spacer = view.findViewById(ViewIds.surveySpacer);

            this.surveyLayout = view.findViewById(ViewIds.surveyLayout);

            this.storeButton = view.findViewById(ViewIds.storeButton);

            this.submitButton = view.findViewById(ViewIds.submitButton);
        }

        public void setActivity(HelpchatterActivity activity) {
            this.activity = activity;
        }

        public void bind(ChatMessage message) {
            // Runs in this order on each bind, so the stars, visibility and listeners all describe
            // the message bound now.
            this.bindAppName(message);
            this.bindRatingButtons(message);
            this.bindRatingState(message);
            this.bindStoreButton(message);
            this.bindSubmitListeners(message);
        }

        public final void submitRating(ChatMessage message, int rating) {
            // A finished survey ignores further star clicks, even from a listener left by an
            // earlier bind.
            if(message.isSurveyDone()) {
                return;
            }
            // The rating is set locally and the activity is notified before the server answers, so
            // the row shows the new stars at once.
            message.setRating(rating);
            activity.onMessageAddedAsync(message);

            // A failed request is only logged; the local rating set above is not rolled back.
            ServerApiHelper.getInstance().ratingConversation(message.getSurveyId(), message.getId(), (success, data) -> {
                if(!success) {
                    Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: ratingConversation failed! chatSurvey=" + message.getSurveyId() + ",data=" +data);
                }
            });
        }

        private void onSubmitClick(ChatMessage message, View v) {
            // Both the first button and the submit button end here through the shared listener set
            // in bindSubmitListeners.
            this.startSurveySubmit(message);
        }

        public final void onRatingClick(ChatMessage message, int rating, View v) {
            this.submitRating(message, rating);
        }

        public final void onSubmitFinished(ChatMessage message, boolean success, String data) {
            // On failure nothing is redrawn, so the row keeps showing the state it had before the
            // submit.
            if(!success) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: handleFinishSurveyAction failed! chatSurvey=" + message.getSurveyId() + ",data=" +data);
                return;
            }
            // On success the message goes back through onMessageAddedAsync, as in submitRating
            // after a star click.
            this.activity.onMessageAddedAsync(message);
        }

        public final void onStoreClick(ChatMessage message, View v) {
            String appStoreLink = Helpchatter.getInstance().getAppStoreLink();
            // With an empty link the method only logs and returns, and no event is tagged.
            if(appStoreLink.isEmpty()) {
                Helpchatter.getInstance().logError("MessageListAdapter.ChatSurveyHolder: Open app store error! appStoreLink=null");
                return;
            }

            // The event is tagged only while the survey is not done; the store opens in either
            // case.
            if(!message.isSurveyDone()) {
                ServerApiHelper.getInstance().tagEvent("_default_rating", "{}");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink));
            context.startActivity(intent);
        }

        public final void bindSubmitListeners(ChatMessage message) {
            // One listener instance is shared by both buttons, so they behave the same for the
            // bound message.
            View.OnClickListener submitClick = (v)-> {
                this.onSubmitClick(message, v);
            };
            this.firstButton.setOnClickListener(submitClick);
            this.submitButton.setOnClickListener(submitClick);
        }

        public final void bindAppName(ChatMessage message) {
            String appName = Helpchatter.getInstance().getAppName();
            // Reads the title currently in the view, so the placeholder is replaced only while it
            // is still present.
            String contentText = this.titleText.getText().toString();
            contentText = contentText.replace("{app_name}", appName);
            this.titleText.setText(contentText);
        }

        public final void bindStoreButton(ChatMessage message) {
            // Set again on each bind, so the store click uses the message bound now.
            this.storeButton.setOnClickListener((v) -> {
                this.onStoreClick(message, v);
            });
        }

        /**
         * While the survey is open, star i + 1 submits rating i + 1 and the stars are enabled, also
         * on a holder reused from a finished survey. Once it is done the stars are disabled, so
         * they take no clicks.
         */
        public final void bindRatingButtons(ChatMessage message) {
            boolean isDone = message.isSurveyDone();
            for(int i = 0; i < this.ratingButtons.size(); i++) {
                int rating = i + 1;

                ImageButton buttonView = this.ratingButtons.get(i);
                if(isDone) {
                    buttonView.setEnabled(false);
                } else {
                    buttonView.setEnabled(true);
                    // rating is a new local on each pass, so each star's lambda keeps its own
                    // value: star 3 submits 3.
                    buttonView.setOnClickListener(v -> {
                        onRatingClick(message, rating, v);
                    });
                }
            }
        }

        public final void bindRatingState(ChatMessage message) {
            // Example: rating 3 shows the high-rating text and hides the first button, spacer and
            // survey layout; it fills stars 1 to 3 and leaves 4 and 5 empty. A value outside 1 to
            // 5 and 8 leaves the four views as the previous bind left them.
            int rating = message.getRating();

            // 控制super text, buttons, 與一個space
            if(rating == 8) {
                this.descText.setVisibility(View.GONE);
                this.firstButton.setVisibility(View.GONE);
                this.spacer.setVisibility(View.GONE);
                this.surveyLayout.setVisibility(View.GONE);
            } else if(rating == 1 || rating == 2) {
                this.descText.setVisibility(View.VISIBLE);
                this.descText.setText(LocalizationManager.getInstance().getString(StringIds.surveyLowRating));
                this.firstButton.setVisibility(View.VISIBLE);
                this.spacer.setVisibility(View.VISIBLE);
                this.surveyLayout.setVisibility(View.GONE);
            } else if(rating == 3 || rating == 4 || rating == 5) {
                this.descText.setVisibility(View.VISIBLE);
                this.descText.setText(LocalizationManager.getInstance().getString(StringIds.surveyHighRating));
                this.firstButton.setVisibility(View.GONE);

                // Within 3 to 5 only rating 5 shows the spacer and the survey layout; ratings 3
                // and 4 hide both.
                if(rating != 3 && rating != 4) {
                    this.spacer.setVisibility(View.VISIBLE);
                } else {
                    this.spacer.setVisibility(View.GONE);
                }
                if(rating == 5) {
                    this.surveyLayout.setVisibility(View.VISIBLE);
                } else {
                    this.surveyLayout.setVisibility(View.GONE);
                }
            }

            // 控制 rating 的 start 圖
            if(rating == 8) {
                // Rating 8 is counted as 0 here, so every star is drawn empty.
                rating = 0;
            }
            // Fixed at five, matching the five stars added in the constructor.
            for(int i = 0; i < 5; i ++) {
                ImageButton buttonView = this.ratingButtons.get(i);
                // A star at index i is filled when i < rating; a rating above 5 fills all five.
                if(i < rating) {
                    buttonView.setImageResource(DrawableIds.starFilled);
                } else {
                    buttonView.setImageResource(DrawableIds.starEmpty);
                }
            }

            boolean isDone = message.isSurveyDone();
            int fontColor = ContextCompat.getColor(context, ColorIds.font);
            // The first button is visible only for ratings 1 and 2, so only then is its style set.
            if(rating == 1 || rating == 2) {
                if(isDone) {
                    this.firstButton.setTextColor(fontColor);
                } else {
                    this.firstButton.setTextColor(ContextCompat.getColorStateList(context, ColorIds.fontDimmed));
                }
                this.firstButton.setBackgroundResource(isDone ? DrawableIds.buttonInactive : DrawableIds.buttonActive);
            }

            // While the survey is open the submit button gets the active background and the dimmed
            // colour state list; once done, the inactive background and the plain font colour.
            if(isDone) {
                this.submitButton.setTextColor(fontColor);
            } else {
                this.submitButton.setTextColor(ContextCompat.getColorStateList(context, ColorIds.fontDimmed));
            }
            this.submitButton.setBackgroundResource(isDone ? DrawableIds.buttonInactive : DrawableIds.buttonActive);
        }

        public final void startSurveySubmit(ChatMessage message) {
            if(message.isSurveyDone()) {
                return;
            }
            // Marked before the request is sent; the result is delivered to onSubmitFinished.
            message.startSubmitting();

            // Uses the same ratingConversation call as submitRating, with the message's survey id
            // and message id.
            ServerApiHelper.getInstance().ratingConversation(message.getSurveyId(), message.getId(), (success, data) -> {
                this.onSubmitFinished(message, success, data);
            });
        }

    }

    // ==========================================================
    // Client text
    // ==========================================================
    public class LinkTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView contentTextView;
        public TextView timeTextView;
        public ImageButton actionButton;
        /**
         * Links found in the bound text; the context menu items index into this list.
         */
        public List<String> urls;

        public LinkTextHolder(View view) {
            super(view);
            this.urls = new ArrayList<>();
            this.contentTextView = view.findViewById(ViewIds.contentText);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.actionButton = view.findViewById(ViewIds.actionButton);

            // The menu is built when it is opened, from the urls of the latest bind.
            view.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            String nakedText = message.getText();
            // linkify marks links in the text, and LinkMovementMethod makes them respond to taps.
            this.contentTextView.setText(LocalizationManager.getInstance().linkify(nakedText));
            this.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // White links on client bubbles; server text uses blue.
            this.contentTextView.setLinkTextColor(Color.WHITE);

            // With actions the bubble uses the action background and the button is shown; its
            // click asks the activity to remove the message.
            if(message.hasActions()) {
                contentTextView.setBackgroundResource(DrawableIds.bubbleWithAction);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener((v) -> {
                    this.onActionClick(message, v);
                });
            } else {
                contentTextView.setBackgroundResource(DrawableIds.bubble);
                actionButton.setVisibility(View.GONE);
            }

            // Recomputed on each bind, so a reused holder offers only the links of the current
            // message.
            this.urls = LocalizationManager.getInstance().extractUrls(nakedText);
            this.timeTextView.setText(message.getTimeText());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // One item for each url: a single url gets the plain copy label, and several get the
            // numbered label formatted with i + 1, so three urls give items 1, 2 and 3. With no
            // urls the menu is empty.
            for(int i = 0; i < this.urls.size(); i++) {
                int urlIndex = i;
                String menuText;
                if(this.urls.size() == 1) {
                    menuText = LocalizationManager.getInstance().getString(StringIds.copyLink);
                } else {
                    String formatString = LocalizationManager.getInstance().getString(StringIds.copyLinkNumbered);
                    menuText = String.format(formatString, i + 1);
                }

                // Every item gets the clicked view's id; the url is told apart by the index
                // captured in its listener.
                MenuItem item = menu.add(Menu.NONE, v.getId(), Menu.NONE, menuText);
                item.setOnMenuItemClickListener((target) -> {
                    return onCopyUrlClick(urlIndex, target);
                });
            }
        }

        private void onActionClick(ChatMessage message, View v) {
            MessageAdapter.this.activity.removeMessageOnUi(message);
        }

        private boolean onCopyUrlClick(int index, MenuItem item) {
            // The index was fixed when the menu was built, and the list is read at click time.
            String url = this.urls.get(index);

            LocalizationManager.getInstance().copyToClipboard(url);
            return true;
        }
    }

    // ==========================================================
    // Client photo
    // ==========================================================
    public class ClientPhotoHolder extends RecyclerView.ViewHolder {
        public TextView timeTextView;
        public ImageButton imageButton;
        public ImageButton actionButton;

        public ClientPhotoHolder(View view) {
            super(view);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.imageButton = view.findViewById(ViewIds.photoButton);
            this.actionButton = view.findViewById(ViewIds.actionButton);
        }

        public void bind(ChatMessage message) {
            timeTextView.setText(message.getTimeText());
            // The image is loaded into the button by ImageLoader; clicking it opens the viewer.
            ImageLoader.getInstance().display(context, message, this.imageButton, 1);

            imageButton.setOnClickListener((v) -> {
                this.onPhotoClick(message, v);
            });

            if(message.hasActions()) {
                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setOnClickListener((v) -> {
                    this.onActionClick(message, v);
                });
            } else {
                this.actionButton.setVisibility(View.GONE);
            }
        }

        public void updateStatus(ChatMessage message, MessageStatus status) {
            // Patches only the time text and the action button's visibility; the image is not
            // reloaded.
            if(status == MessageStatus.SERVER_PROCESSING && message.hasActions()) {
                this.timeTextView.setText(StringIds.serverProcessing);
            } else {
                this.timeTextView.setText(message.getTimeText());
            }

            if(message.hasActions()) {
                this.actionButton.setVisibility(View.VISIBLE);
            } else {
                this.actionButton.setVisibility(View.GONE);
            }
        }

        private void onPhotoClick(ChatMessage photo, View v) {
            // Called before the viewer starts, so the activity can treat its next resume
            // differently.
            activity.markSkipResume();

            Intent intent = new Intent(context, PhotoViewActivity.class);
            // The photo is handed over through a static field set just before the start, not
            // through intent extras.
            PhotoViewActivity.currentPhoto = photo;
            context.startActivity(intent);
        }

        private void onActionClick(ChatMessage message, View v) {
            MessageAdapter.this.activity.removeMessageOnUi(message);
        }
    }

    // ==========================================================
    // Client video
    // ==========================================================
    public class ClientVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView contentTextView;
        public TextView timeTextView;
        public ImageButton imageButton;
        public ImageButton actionButton;
        public List<String> urls;
        /**
         * Thumbnail load started by the latest bind; null when none is pending or it was
         * cancelled.
         */
        public VideoThumbnailLoader loader;

        public ClientVideoHolder(View view) {
            super(view);
            this.urls = new ArrayList<>();
            this.contentTextView = view.findViewById(ViewIds.contentText);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.imageButton = view.findViewById(ViewIds.videoButton);
            this.actionButton = view.findViewById(ViewIds.actionButton);

            view.setOnCreateContextMenuListener(this);
        }

        public void cancelLoader() {
            // Cancels and clears the loader, so a second call does nothing.
            if(this.loader != null) {
                this.loader.cancel(true);
                this.loader = null;
            }
        }

        public void bind(ChatMessage message) {
            // hasActions selects between the upload placeholder row and a playable row for every
            // part of bind below.
            boolean hasVideoAction = message.hasActions();

            String nakedText = "";
            if(hasVideoAction) {
                nakedText = "(video)";
                // A reused holder must not offer the links of the message it showed before.
                this.urls = new ArrayList<>();

                this.contentTextView.setText(nakedText);
            } else {
                nakedText = message.getText();
                // A stored text of "(video)" is replaced by the video URL, so the URL is shown,
                // linked and offered in the context menu.
                if(nakedText.equals("(video)")) {
                    nakedText = message.getVideoUrl();
                    this.contentTextView.setText(LocalizationManager.getInstance().linkify(nakedText));
                } else {
                    this.contentTextView.setText(LocalizationManager.getInstance().linkify(nakedText));
                }

                // Recomputed on each bind, so a reused holder offers only this message's links.
                this.urls = LocalizationManager.getInstance().extractUrls(nakedText);
                this.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            this.timeTextView.setText(message.getTimeText());

            // Prepare the video thumbnail
            if(hasVideoAction) {
                // Nothing to load or play yet: an earlier bind's load and click are dropped.
                this.cancelLoader();
                this.imageButton.setOnClickListener(null);
                int blackBG = ContextCompat.getColor(context, android.R.color.background_dark);
                this.imageButton.setBackgroundColor(blackBG);
                this.imageButton.setImageResource(android.R.drawable.stat_sys_upload);
            } else {
                // The older load is cancelled so it cannot draw into this button after the new one
                // starts.
                if(this.loader != null) {
                    this.loader.cancel(true);
                }
                // A new loader for each bind draws the thumbnail of this message into the image
                // button.
                this.loader = new VideoThumbnailLoader(context, this.imageButton);
                this.loader.load(message);
                this.imageButton.setOnClickListener((v) -> {
                    this.onVideoClick(message, v);
                });
            }

            // Prepare the action button
            if (hasVideoAction) {
                // Same action layout as the client text row: the action bubble plus a visible
                // button that asks the activity to remove the message.
                contentTextView.setBackgroundResource(DrawableIds.bubbleWithAction);

                this.actionButton.setVisibility(View.VISIBLE);
                this.actionButton.setOnClickListener((v) -> {
                    this.onActionClick(message, v);
                });
            } else {
                contentTextView.setBackgroundResource(DrawableIds.bubble);
                this.actionButton.setVisibility(View.GONE);
            }
        }

        public void updateStatus(ChatMessage message, MessageStatus status) {
            if(status == MessageStatus.SERVER_PROCESSING && message.hasActions()) {
                this.timeTextView.setText(StringIds.serverProcessing);
            } else {
                this.timeTextView.setText(message.getTimeText());
            }

            if(message.hasActions()) {
                this.actionButton.setVisibility(View.VISIBLE);
            } else {
                this.actionButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Builds the same copy-link menu as LinkTextHolder from this holder's urls; with
            // actions the list is empty, so no items are added.
            for(int i = 0; i < this.urls.size(); i++) {
                int urlIndex = i;
                String menuText;
                if(this.urls.size() == 1) {
                    menuText = LocalizationManager.getInstance().getString(StringIds.copyLink);
                } else {
                    String formatString = LocalizationManager.getInstance().getString(StringIds.copyLinkNumbered);
                    menuText = String.format(formatString, i + 1);
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), Menu.NONE, menuText);
                item.setOnMenuItemClickListener((target) -> {
                    return this.onCopyUrlClick(urlIndex, target);
                });
            }
        }

        private void onVideoClick(ChatMessage message, View v) {
            activity.markSkipResume();

            // Opens the viewer through VideoViewActivity.openURL with the message's video URL.
            VideoViewActivity.openURL(context, new Intent(context, VideoViewActivity.class), message.getVideoUrl());
        }

        private boolean onCopyUrlClick(int index, MenuItem item) {
            String url = this.urls.get(index);

            LocalizationManager.getInstance().copyToClipboard(url);
            return true;
        }

        private void onActionClick(ChatMessage message, View v) {
            MessageAdapter.this.activity.removeMessageOnUi(message);
        }
    }

    // ==========================================================
    // Server text
    // ==========================================================
    public static class ServerTextHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView contentTextView;
        public TextView timeTextView;
        public TextView agentTextView;
        public List<String> urls;

        /**
         * A static nested class, so it uses only its view and the singletons, not the adapter's
         * fields.
         */
        public ServerTextHolder(View view) {
            super(view);
            this.urls = new ArrayList<>();
            this.contentTextView = view.findViewById(ViewIds.contentText);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.agentTextView = view.findViewById(ViewIds.agentText);

            view.setOnCreateContextMenuListener(this);
        }

        public void bind(ChatMessage message) {
            String nakedText = message.getText();
            this.contentTextView.setText(LocalizationManager.getInstance().linkify(nakedText));
            this.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Blue links on server bubbles, against the white used for client text.
            this.contentTextView.setLinkTextColor(Color.BLUE);
            this.urls = LocalizationManager.getInstance().extractUrls(nakedText);
            this.timeTextView.setText(message.getTimeText());

            // The agent line is the sender's name, " | ", then the company name.
            String companyName = Helpchatter.getInstance().getCompanyName();
            this.agentTextView.setText(String.format("%s | %s", message.getSender().getName(), companyName));
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            for(int i = 0; i < this.urls.size(); i++) {
                int urlIndex = i;
                String menuText;
                if(this.urls.size() == 1) {
                    menuText = LocalizationManager.getInstance().getString(StringIds.copyLink);
                } else {
                    String formatString = LocalizationManager.getInstance().getString(StringIds.copyLinkNumbered);
                    menuText = String.format(formatString, i + 1);
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), Menu.NONE, menuText);
                item.setOnMenuItemClickListener((target) -> {
                    return this.onCopyUrlClick(urlIndex, target);
                });
            }
        }

        public final boolean onCopyUrlClick(int index, MenuItem item) {
            String url = this.urls.get(index);

            LocalizationManager.getInstance().copyToClipboard(url);
            return true;
        }
    }

    // ==========================================================
    // Server photo
    // ==========================================================
    public class ServerPhotoHolder extends RecyclerView.ViewHolder {
        public TextView timeTextView;
        public TextView agentTextView;
        public ImageButton imageButton;

        public ServerPhotoHolder(View view) {
            super(view);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.agentTextView = view.findViewById(ViewIds.agentText);
            this.imageButton = view.findViewById(ViewIds.photoButton);
        }

        public void bind(ChatMessage message) {
            timeTextView.setText(message.getTimeText());
            String companyName = Helpchatter.getInstance().getCompanyName();
            this.agentTextView.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // Loaded as in the client photo row; a click opens the same photo viewer.
            ImageLoader.getInstance().display(context, message, imageButton, 1);

            imageButton.setOnClickListener((v) -> {
                this.onPhotoClick(message, v);
            });
        }

        private void onPhotoClick(ChatMessage photo, View v) {
            activity.markSkipResume();

            Intent intent = new Intent(context, PhotoViewActivity.class);
            PhotoViewActivity.currentPhoto = photo;
            context.startActivity(intent);
        }
    }

    // ==========================================================
    // Server video
    // ==========================================================
    public class ServerVideoHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView contentTextView;
        public TextView timeTextView;
        public TextView agentTextView;
        public ImageButton imageButton;
        public List<String> urls;
        public VideoThumbnailLoader loader;

        public ServerVideoHolder(View view) {
            super(view);
            this.urls = new ArrayList<>();
            this.contentTextView = view.findViewById(ViewIds.contentText);
            this.timeTextView = view.findViewById(ViewIds.timeText);
            this.agentTextView = view.findViewById(ViewIds.agentText);
            this.imageButton = view.findViewById(ViewIds.videoButton);

            view.setOnCreateContextMenuListener(this);
        }

        public void cancelLoader() {
            if(this.loader != null) {
                this.loader.cancel(true);
                this.loader = null;
            }
        }

        public void bind(ChatMessage message) {
            String nakedText = message.getText();
            // As in the client video row, a stored text of "(video)" is replaced by the video URL
            // before it is linked and its URLs are collected.
            if(nakedText.equals("(video)")) {
                nakedText = message.getVideoUrl();
            }
            this.contentTextView.setText(LocalizationManager.getInstance().linkify(nakedText));

            this.urls = LocalizationManager.getInstance().extractUrls(nakedText);
            this.contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            this.timeTextView.setText(message.getTimeText());

            String companyName = Helpchatter.getInstance().getCompanyName();
            this.agentTextView.setText(String.format("%s | %s", message.getSender().getName(), companyName));

            // Prepare the video thumbnail
            if(this.loader != null) {
                this.loader.cancel(true);
            }
            this.loader = new VideoThumbnailLoader(context, this.imageButton);
            this.loader.load(message);
            this.imageButton.setOnClickListener((v) -> {
                this.onVideoClick(message, v);
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            for(int i = 0; i < this.urls.size(); i++) {
                int urlIndex = i;
                String menuText;
                if(this.urls.size() == 1) {
                    menuText = LocalizationManager.getInstance().getString(StringIds.copyLink);
                } else {
                    String formatString = LocalizationManager.getInstance().getString(StringIds.copyLinkNumbered);
                    menuText = String.format(formatString, i + 1);
                }

                MenuItem item = menu.add(Menu.NONE, v.getId(), Menu.NONE, menuText);
                item.setOnMenuItemClickListener((target) -> {
                    return this.onCopyUrlClick(urlIndex, target);
                });
            }
        }

        private void onVideoClick(ChatMessage message, View v) {
            activity.markSkipResume();

            VideoViewActivity.openURL(context, new Intent(context, VideoViewActivity.class), message.getVideoUrl());
        }

        private boolean onCopyUrlClick(int index, MenuItem item) {
            String url = this.urls.get(index);

            LocalizationManager.getInstance().copyToClipboard(url);
            return true;
        }
    }
}
