/*
 * Shares a picture or a text message through the Graph API, to the user's own wall or to a chosen
 * friend's wall. onCreate restores a saved token, decodes an optional picture, fills the views and
 * asks for the user's name. The share button then posts, or starts authorization when the session
 * is not valid; LoginListener stores the new token and reloads the user and the friend list. Every
 * Graph request goes through graphRequester with the single graphCallback. The empty marker object
 * passed as request state tells the callback which step answered, so a feed post can chain into a
 * comment. Failures are turned into toasts, dialogs or a renewed login by handleResult.
 */
package com.veldefen.ui.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldefen.api.share.facebook.DialogError;
import com.veldefen.api.share.facebook.FacebookError;
import com.veldefen.api.share.facebook.Friend;
import com.veldefen.ui.BaseActivity;
import com.veldefen.ui.BaseApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import unnamed.AppContext;
import unnamed.AppNavigator;
import unnamed.AppUtils;
import unnamed.AsyncRequestRunner;
import unnamed.Dimens;
import unnamed.FacebookSession;
import unnamed.FriendAdapter;
import unnamed.ListenerRegistry;
import unnamed.PopupMenuItem;
import unnamed.MessageProgressDialog;
import unnamed.R;
import unnamed.TokenStore;

/**
 * Shares either a picture (when started with action com.veldefen.share.PICTURE) or a text message
 * to the own wall or a chosen friend. All Graph requests are asynchronous and report back to
 * GraphCallback.
 */
public class FacebookActivity extends BaseActivity {

    /**
     * Empty marker passed as request state so GraphCallback can tell which request answered; the
     * other empty classes below serve the same role.
     */
    class FeedRequest {
    }

    class PublishRequest {
    }

    class FriendsRequest {
        /**
         * When true, a successful friends load also opens the contact chooser.
         */
        boolean refresh;
    }

    class PhotoUploadRequest {
    }

    class AlbumRequest {
    }

    class CommentRequest {
    }

    class FriendInfoRequest {
    }

    /**
     * Receives the result of both authorize and the oauth dialog started by
     * requestPublishPermission and requestLogin; every path updates loginPending and hides the
     * progress dialog.
     */
    final class LoginListener implements FacebookSession.DialogListener {

        @Override
        public void onComplete(Bundle values) {
            hideProgress();
            // The session is only updated while this activity is in front.
            if (!(AppNavigator.getTopActivity() instanceof FacebookActivity)) {
                return;
            }
            loginPending = false;
            // Token and expiry come from the dialog's result bundle and are saved under the
            // account's email, the same key onCreate reads back through TokenStore.loadToken.
            facebookSession.setAccessToken(values.getString("access_token"));
            facebookSession.setExpiresIn(values.getString("expires_in"));
            TokenStore.saveToken(facebookSession, getContext(), AppContext.getInstance().getDataSource().getEmailValue());
            // Syncing makes the login cookies held in memory persistent.
            CookieSyncManager.createInstance(getContext());
            CookieSyncManager.getInstance().sync();
            // Reloads the user's name and the friend list with the new token; onFriendsButtonClick
            // sends a FriendsRequest whose refresh is false, so the chooser does not open here.
            loadMe();
            onFriendsButtonClick(null);
            ListenerRegistry.notifySessionReset();
        }

        @Override
        public void onFacebookError(FacebookError e) {
            loginPending = false;
            hideProgress();
            ListenerRegistry.notifySessionEvent(e.getMessage());
        }

        @Override
        public void onError(DialogError e) {
            loginPending = false;
            hideProgress();
            // Copied to a final local so the UI-thread runnable can read it.
            final DialogError error = e;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (AppNavigator.getTopActivity() instanceof FacebookActivity) {
                        AppUtils.showMessageDialog(FacebookActivity.this, BaseApplication.resources.getString(R.string.errorTitle), error.getMessage());
                    }
                }
            });
            ListenerRegistry.notifySessionEvent(e.getMessage());
        }

        @Override
        public void onCancel() {
            loginPending = false;
            hideProgress();
            ListenerRegistry.notifySessionEvent("Action Canceled");
        }

        private LoginListener() {
        }
    }

    /**
     * Registered twice in onCreate, once per listener kind; only event messages are printed, and
     * only when BaseApplication.debugEnabled is set.
     */
    class ErrorLogger implements ListenerRegistry.SessionListener, ListenerRegistry.EventListener {

        @Override
        public void onReset() {
        }

        @Override
        public void onEvent(String e) {
            if (BaseApplication.debugEnabled) {
                System.err.println(e);
            }
        }

        private ErrorLogger() {
        }
    }

    /**
     * Handles every Graph answer. It may be called off the UI thread, which is why view changes
     * are wrapped in runOnUiThread.
     */
    class GraphCallback implements AsyncRequestRunner.RequestCallback {

        public void onSuccess(final String response, Object state) {
            hideProgress();
            // A null, empty or literal "false" response counts as blank, shows a toast and stops
            // all further handling.
            if (response == null || response.equals("") || response.equals("false")) {
                handleResult(MESSAGE_TYPE_INFO, "Blank response.", -1);
                return;
            }
            // A publish request answered with "true" clears the stored token for this account and
            // ends handling.
            if (state instanceof PublishRequest && response.equals("true")) {
                TokenStore.clearToken(getContext(), AppContext.getInstance().getDataSource().getEmailValue());
                return;
            }
            // After a feed post, non-empty comment text is sent as a comment on the new post. The
            // post id from the reply, e.g. {"id":"123_456"}, becomes the path 123_456/comments
            // after a 500 ms pause. Without a comment the activity finishes here; with one it
            // finishes when the CommentRequest answers.
            if (state instanceof FeedRequest && !isFinishing()) {
                if (commentEditText.getText() != null && commentEditText.getText().length() > 0) {
                    JSONObject jo;
                    try {
                        jo = new JSONObject(response);
                        String commentId = jo.getString("id");
                        postComment(commentEditText.getText().toString(), commentId, 500);
                    } catch (JSONException ex) {
                        if (BaseApplication.debugEnabled) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.messagePosted), -1);
                    finish();
                }
            }
            if (state instanceof CommentRequest && !isFinishing()) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.messagePosted), -1);
                finish();
            }
            // An album reply carries the album id, which uploadPhotoToAlbum uses as the target for
            // pictureBitmap.
            if (state instanceof AlbumRequest) {
                JSONObject jo;
                try {
                    jo = new JSONObject(response);
                    String albumId = jo.getString("id");
                    uploadPhotoToAlbum(pictureBitmap, albumId, 500);
                } catch (JSONException ex) {
                    if (BaseApplication.debugEnabled) {
                        ex.printStackTrace();
                    }
                }
            }
            if (state instanceof PhotoUploadRequest && !isFinishing()) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.picturePosted), -1);
                finish();
            }
            // Answer to loadMe: the entry with id "me" is replaced by one carrying the user's real
            // name but still the id "me", so posts keep going to me/feed. If that entry is the
            // current target, the contact button caption is updated as well.
            if (state instanceof FriendInfoRequest) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!(AppNavigator.getTopActivity() instanceof FacebookActivity)) {
                            return;
                        }
                        JSONObject jo;
                        try {
                            jo = new JSONObject(response);
                            if (jo.has("name") && jo.has("id")) {
                                String name = jo.getString("name");
                                jo.getString("id");
                                String oldId = "me";
                                // Only the first match is replaced; the break also keeps the loop
                                // from going on over a list it has just changed.
                                for (Friend f : friendsAdapter.friends) {
                                    if (f.id.equals(oldId)) {
                                        Friend newFriend = new Friend(name, "me");
                                        if (selectedFriend.id.equals(f.id)) {
                                            selectedFriend = newFriend;
                                            contactButton.setText(BaseApplication.resources.getString(R.string.postToFormat, selectedFriend.name));
                                        }
                                        friendsAdapter.remove(f);
                                        friendsAdapter.add(newFriend);
                                        friendsAdapter.refresh();
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            if (BaseApplication.debugEnabled) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            } else if (state instanceof FriendsRequest) {
                JSONObject jo;
                try {
                    jo = new JSONObject(response);
                    if (jo.has("data")) {
                        final JSONArray ja = jo.getJSONArray("data");
                        final int length = ja.length();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!(AppNavigator.getTopActivity() instanceof FacebookActivity)) {
                                    return;
                                }
                                try {
                                    // Clearing first keeps repeated loads from duplicating
                                    // entries; selectedFriend is re-added so the current target
                                    // stays listed.
                                    friendsAdapter.clear();
                                    friendsAdapter.add(selectedFriend);
                                    for (int i = 0; i < length; ++i) {
                                        if (ja.get(i) instanceof JSONObject) {
                                            friendsAdapter.add(new Friend(ja.getJSONObject(i)));
                                        }
                                    }
                                } catch (JSONException ex) {
                                    if (BaseApplication.debugEnabled) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                        // When refresh is set, the chooser is started; the rebuild runnable has
                        // already been queued at this point.
                        if (((FriendsRequest) state).refresh) {
                            chooseContact();
                        }
                    }
                } catch (JSONException e) {
                    if (BaseApplication.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Checks error codes in a fixed order. Two codes lead to a publish-permission request, one
         * to a fresh login, and two to fixed toasts. Other errors fall back on the request type: a
         * feed or publish failure gives its own toast, and anything else is shown in a dialog if
         * this activity is on top.
         */
        public void onError(FacebookError error, Object state) {
            hideProgress();
            if (BaseApplication.debugEnabled) {
                error.printStackTrace();
                System.err.println(error.getErrorCode() + " " + error.getErrorType());
            }
            // For a PublishRequest this code does not match here and falls through to the later
            // checks.
            if (error.getErrorCode() == Dimens.buttonHeight && !(state instanceof PublishRequest)) {
                handleResult(MESSAGE_TYPE_PUBLISH, "", 1);
            } else if (error.getErrorCode() == Dimens.maxLength) {
                handleResult(MESSAGE_TYPE_PUBLISH, "", 0);
            } else if (error.getErrorCode() == Dimens.iconSize) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.accessErrorMessage), -1);
            } else if (error.getErrorCode() == Dimens.chartWidth) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.requestErrorMessage), -1);
            } else if (error.getErrorCode() == Dimens.thumbSize) {
                handleResult(MESSAGE_TYPE_PUBLISH, "", 1);
            } else if (state instanceof FeedRequest) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.postFailedMessage), -1);
            } else if (state instanceof PublishRequest) {
                handleResult(MESSAGE_TYPE_INFO, BaseApplication.resources.getString(R.string.publishFailedMessage), -1);
            } else {
                // A new error built from the same message, type and code is handed to the
                // UI-thread dialog.
                final FacebookError copy = new FacebookError(error.getMessage(), error.getErrorType(), error.getErrorCode());
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (AppNavigator.getTopActivity() instanceof FacebookActivity) {
                            AppUtils.showMessageDialog(FacebookActivity.this, BaseApplication.resources.getString(R.string.errorTitle), copy.getMessage());
                        }
                    }
                });
            }
        }

        /**
         * I/O failures, like the JSON and URL failures below, only hide the progress dialog and
         * print in debug mode; the user sees no message.
         */
        public void onError(IOException e, Object state) {
            hideProgress();
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the connection error dialog, but only if this activity is on top.
         */
        public void onError(FileNotFoundException e, Object state) {
            hideProgress();
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (AppNavigator.getTopActivity() instanceof FacebookActivity) {
                        AppUtils.showMessageDialog(FacebookActivity.this, BaseApplication.resources.getString(R.string.connectionErrorTitle), BaseApplication.resources.getString(R.string.connectionErrorMessage));
                    }
                }
            });
        }

        public void onError(JSONException e, Object state) {
            hideProgress();
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }

        public void onError(MalformedURLException e, Object state) {
            hideProgress();
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }

        private GraphCallback() {
        }
    }
    /**
     * Finishes the activity on a left-to-right swipe. The vertical drift must be at most
     * flingMaxOffsetY (250), the horizontal travel more than flingMinDistanceX (100) and the
     * horizontal speed above flingMinVelocity (200). For example, x from 50 to 200 with a y change
     * of 30 and a velocity of 400 closes the screen. A right-to-left swipe returns false.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Any throwable, such as one from a null first event, is swallowed and the fling is
            // reported as not handled.
            try {
                if (Math.abs(e1.getY() - e2.getY()) > flingMaxOffsetY) {
                    return false;
                }
                if ((e1.getX() - e2.getX()) > flingMinDistanceX && Math.abs(velocityX) > flingMinVelocity) {
                    return false;
                } else if (e2.getX() - e1.getX() > flingMinDistanceX && Math.abs(velocityX) > flingMinVelocity) {
                    finish();
                    return true;
                }
            } catch (Throwable t) {
            }
            return false;
        }
    }
    /**
     * Starts with only the own-wall entry; the contact button treats fewer than two entries as
     * friends not yet fetched.
     */
    protected FriendAdapter friendsAdapter;
    Button contactButton;
    /**
     * Kinds for handleResult: INFO shows a toast, and PUBLISH starts a login or a permission
     * request depending on the code.
     */
    private static final int MESSAGE_TYPE_INFO = 0;
    private static final int MESSAGE_TYPE_PUBLISH = 1;
    private static final String PUBLISH_PERMISSION = "publish_stream";
    /**
     * Matches the chooser's answer in onActivityResult.
     */
    private final int REQUEST_CONTACT = 112;
    private static final String[] permissions = {PUBLISH_PERMISSION};
    /**
     * Replaced in onCreate by the facebookAppId string resource before the session is built.
     */
    private static String appId = "YOUR_FACEBOOK_APP_ID";
    private GestureDetector gestureDetector;
    private int flingMinDistanceX = 100;
    private int flingMaxOffsetY = 250;
    private int flingMinVelocity = 200;
    private FacebookSession facebookSession;
    private AsyncRequestRunner graphRequester;
    private GraphCallback graphCallback;
    private EditText commentEditText;
    private TextView messageView;
    private Button shareButton;
    /**
     * Set while authorization is running; handleResult starts no further login or permission
     * request while it is true.
     */
    private boolean loginPending = false;
    private LoginListener loginListener;
    /**
     * Mirrors messageView's text through the TextWatcher and is what postTopicToFeed sends.
     */
    private String statusText;
    private MessageProgressDialog progressDialog;
    /**
     * Target of posts and uploads; its id forms the Graph path, with "me" meaning the own wall.
     */
    private Friend selectedFriend;
    /**
     * Non-null only in picture mode. It decides between a photo upload and a feed post, and it is
     * recycled in onDestroy.
     */
    private Bitmap pictureBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A price scale of -1 redirects to the default activity and closes this one before any
        // session work.
        if (AppContext.getInstance().getPriceScale() == -1) {
            Intent intent = new Intent().setClass(this, getAppInstance().getDefaultActivityClass());
            startActivity(intent);
            finish();
            return;
        }
        appId = BaseApplication.resources.getString(R.string.facebookAppId);
        facebookSession = new FacebookSession(appId);
        graphRequester = new AsyncRequestRunner(facebookSession);
        graphCallback = new GraphCallback();
        loginListener = new LoginListener();
        // Restores a saved token for the account's email, so an already valid session can share
        // without logging in.
        TokenStore.loadToken(facebookSession, this, AppContext.getInstance().getDataSource().getEmailValue());
        // Two separate ErrorLogger instances are used, one for each registry list.
        ListenerRegistry.addSessionListener(new ErrorLogger());
        ListenerRegistry.addEventListener(new ErrorLogger());
        final String action = this.getIntent().getAction();
        // Picture mode reads chart.jpg from app-private storage. A missing file leaves
        // pictureBitmap null, and the screen falls back to message mode.
        if (action != null && action.equals("com.veldefen.share.PICTURE")) {
            try {
                FileInputStream pictureStream = this.openFileInput("chart.jpg");
                try {
                    pictureBitmap = BitmapFactory.decodeStream(pictureStream);
                } finally {
                    try {
                        pictureStream.close();
                    } catch (IOException e) {
                        if (BaseApplication.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                if (BaseApplication.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        setContentView(R.layout.facebookShare);
        this.commentEditText = (EditText) this.findViewById(R.id.commentEdit);
        progressDialog = new MessageProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(BaseApplication.resources.getString(R.string.progressMessage));
        findViewById(R.id.contentRoot).setBackgroundColor(AppNavigator.getQuoteCache().startColor());
        this.messageView = (TextView) this.findViewById(R.id.messageText);
        this.shareButton = (Button) this.findViewById(R.id.shareButton);
        this.messageView.setTextColor(AppNavigator.getQuoteCache().padding());
        final ImageView imageThumbView = (ImageView) this.findViewById(R.id.pictureThumb);
        contactButton = (Button) findViewById(R.id.contactButton);
        contactButton.setEnabled(false);
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Fewer than two entries means only the own wall is listed, so friends are fetched
                // with refresh set and the chooser opens from the callback.
                if (friendsAdapter.getSize() < 2) {
                    loadFriends(true);
                } else {
                    chooseContact();
                }
            }
        });
        gestureDetector = new GestureDetector(this, new FlingListener());
        if (pictureBitmap != null) {
            imageThumbView.setImageBitmap(pictureBitmap);
            this.messageView.setVisibility(View.GONE);
            commentEditText.setHint(R.string.pictureCommentHint);
        } else {
            commentEditText.setHint(R.string.messageCommentHint);
            imageThumbView.setVisibility(View.GONE);
        }
        friendsAdapter = new FriendAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<Friend>());
        selectedFriend = new Friend(BaseApplication.resources.getString(R.string.myWallName), "me");
        friendsAdapter.add(selectedFriend);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShareClick(v);
            }
        });
        // Registered before setText below, so the initial message already lands in statusText.
        this.messageView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                FacebookActivity.this.statusText = editable.toString();
            }

            public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }

            public void onTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }
        });
        String msg = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (msg == null) {
            msg = "";
        }
        String headline = this.getIntent().getStringExtra("com.veldefen.share.HEADLINE");
        String sourseDes = this.getIntent().getStringExtra("sourceDescr");
        this.getIntent().getStringExtra("timestamp");

        Spanned html = Html.fromHtml(msg);
        String body = html.toString();

        // With both a headline and a source description, the body joins the headline, the source
        // label with the description, and the plain text of msg, separated by <br> breaks.
        // Otherwise the raw msg HTML is shown. For example, headline "Gold up", description "Wire"
        // and msg "<b>Hi</b>" give "Gold up<br> <br>[label] Wire <br> <br>Hi".
        if (headline != null && sourseDes != null) {
            body = headline + "<br> <br>" + BaseApplication.resources.getString(R.string.sourceLabel) + " " + sourseDes + " <br> <br>" + body;
        } else {
            body = msg;
        }

        this.messageView.setText(Html.fromHtml(body));
        // loadMe's answer renames the own-wall placeholder with the user's name.
        loadMe();
        showNoticeText();
    }

    private Context getContext() {
        return this;
    }

    @Override
    public void goUp(View v) {
        finish();
    }

    /**
     * The action bar gets an empty menu and a title that matches the mode.
     */
    private void showNoticeText() {
        int notice = pictureBitmap == null ? R.string.shareMessageTitle : R.string.sharePictureTitle;
        setupActionBar(createEmptyFriendList(), 14, getString(notice));
    }

    private List<PopupMenuItem> createEmptyFriendList() {
        return new ArrayList<PopupMenuItem>(0);
    }

    @Override
    public void onDestroy() {
        // Frees the decoded picture's pixels; nothing may use pictureBitmap after this.
        if (pictureBitmap != null) {
            pictureBitmap.recycle();
        }
        super.onDestroy();
    }

    protected void chooseContact() {
        final Intent i = new Intent();
        i.setClass(getContext(), ContactChooseActivity.class);
        startActivityForResult(i, REQUEST_CONTACT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful chooser result with a non-null Friend extra changes the target; a
        // cancel keeps the old one.
        if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK) {
            final Friend contact = (Friend) data.getSerializableExtra("com.veldefen.share.CONTACT_ID");
            if (contact != null) {
                selectedFriend = contact;
                contactButton.setText(BaseApplication.resources.getString(R.string.postToFormat, contact.toString()));
            }
        }
    }

    /**
     * Posted to the UI thread so callbacks on any thread can call it; the isShowing check, as in
     * hideProgress, makes repeated calls harmless.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posts the picture as JPEG at quality 100 to the target's /photos edge, with a link action.
     * The message is the comment text, then a newline and the PICTURE_DESCRIPTION extra if set.
     */
    private void uploadPhoto(Bitmap photo) {
        showProgress();
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole JPEG at quality 100 is held in memory and sent as the picture bytes.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final Bundle params = new Bundle();
        try {
            JSONStringer jsonLink = new JSONStringer().object()
                    .key("name").value(BaseApplication.resources.getString(R.string.actionName))
                    .key("link").value(BaseApplication.resources.getString(R.string.actionLink))
                    .endObject();
            params.putString("actions", jsonLink.toString());
        } catch (JSONException e) {
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }
        if (commentEditText.getText() != null) {
            String description = this.getIntent().getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION");
            params.putString("message", commentEditText.getText().toString() + (description != null ? "\n" + description : ""));
        } else {
            params.putString("message", this.getIntent().getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION"));
        }
        params.putByteArray("picture", baos.toByteArray());
        // The target path is selectedFriend.id/photos, e.g. me/photos for the own wall.
        graphRequester.executeAsync(selectedFriend.id + "/photos", params,
                "POST", graphCallback, new PhotoUploadRequest());
    }

    /**
     * Works like uploadPhoto but targets albumId/photos. It first waits delay ms (500 from the
     * album callback) on the calling thread and sends only the comment text, without the picture
     * description.
     */
    private void uploadPhotoToAlbum(Bitmap photo, String albumId, int delay) {
        showProgress();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                if (BaseApplication.debugEnabled) {
                    ex.printStackTrace();
                }
            }
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final Bundle params = new Bundle();
        try {
            JSONStringer jsonLink = new JSONStringer().object()
                    .key("name").value(BaseApplication.resources.getString(R.string.actionName))
                    .key("link").value(BaseApplication.resources.getString(R.string.actionLink))
                    .endObject();
            params.putString("actions", jsonLink.toString());
        } catch (JSONException e) {
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }
        if (commentEditText.getText() != null) {
            params.putString("message", commentEditText.getText().toString());
        }
        params.putByteArray("picture", baos.toByteArray());
        graphRequester.executeAsync(albumId + "/photos", params,
                "POST", graphCallback, new PhotoUploadRequest());
    }

    /**
     * GET me; the FriendInfoRequest answer renames the own-wall entry.
     */
    public void loadMe() {
        Bundle params = new Bundle();
        graphRequester.executeAsync("me", params, "GET",
                graphCallback, new FriendInfoRequest());
    }

    /**
     * load becomes the refresh flag, which decides whether the callback opens the chooser.
     */
    public void loadFriends(boolean load) {
        progressDialog.show();
        FriendsRequest fr = new FriendsRequest();
        fr.refresh = load;
        Bundle params = new Bundle();
        graphRequester.executeAsync("me/friends", params, "GET",
                graphCallback,
                fr);
    }

    /**
     * Same friends fetch as loadFriends(false): the list is rebuilt but the chooser is not opened.
     */
    public void onFriendsButtonClick(View view) {
        progressDialog.show();
        Bundle params = new Bundle();
        graphRequester.executeAsync("me/friends", params, "GET",
                graphCallback, new FriendsRequest());
    }

    /**
     * Drops the current token, then starts authorization for the permissions array; the result
     * goes to loginListener.
     */
    private void requestPublishPermission() {
        loginPending = true;
        facebookSession.setAccessToken(null);
        facebookSession.authorize(this, permissions, -1, loginListener);
    }

    /**
     * Opens the oauth dialog with no extra parameters; the result also goes to loginListener.
     */
    private void requestLogin() {
        loginPending = true;
        facebookSession.authorizeWithDialog(getContext(), "oauth", new Bundle(), loginListener);
    }

    /**
     * Without a valid session, the tap only starts authorization; a successful login does not
     * share by itself, so the user taps share again.
     */
    public void onShareClick(View view) {
        if (facebookSession.isSessionValid()) {
            if (pictureBitmap != null) {
                uploadPhoto(pictureBitmap);
            } else {
                postTopicToFeed(statusText);
            }
        } else {
            requestPublishPermission();
        }
    }

    /**
     * Posts body to selectedFriend.id/feed with the link action and a fixed description; the
     * FeedRequest answer may chain a comment.
     */
    protected void postTopicToFeed(String body) {
        showProgress();
        final Bundle b = new Bundle();
        final String notificate = "topic share";
        try {
            JSONStringer jsonLink = new JSONStringer().object()
                    .key("name").value(BaseApplication.resources.getString(R.string.actionName))
                    .key("link").value(BaseApplication.resources.getString(R.string.actionLink))
                    .endObject();
            b.putString("actions", jsonLink.toString());
        } catch (JSONException e) {
            if (BaseApplication.debugEnabled) {
                e.printStackTrace();
            }
        }
        b.putString("message", body);
        b.putString("description", notificate);
        b.putString("action", "");
        graphRequester.executeAsync(selectedFriend.id + "/feed", b, "POST", graphCallback, new FeedRequest());
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * INFO posts a toast through the main handler. PUBLISH with code 0 starts a login and code 1 a
     * publish-permission request, each only when no login is pending and this activity is on top.
     * Any other code with PUBLISH does nothing.
     */
    private void handleResult(final int messageType, final String msg, final int code) {
        switch (messageType) {
            case MESSAGE_TYPE_INFO:
                BaseApplication.mainHandler.post(new Runnable() {
                    public void run() {
                        showToast(msg);
                    }
                });
                break;
            case MESSAGE_TYPE_PUBLISH:
                switch (code) {
                    case 0:
                        BaseApplication.mainHandler.post(new Runnable() {
                            public void run() {
                                if (!loginPending && AppNavigator.getTopActivity() instanceof FacebookActivity) {
                                    requestLogin();
                                }
                            }
                        });
                        break;
                    case 1:
                        BaseApplication.mainHandler.post(new Runnable() {
                            public void run() {
                                if (!loginPending && AppNavigator.getTopActivity() instanceof FacebookActivity) {
                                    requestPublishPermission();
                                }
                            }
                        });
                        break;
                }
                break;
        }
    }

    /**
     * When messageView holds text, returns the "source" extra, which may be null; otherwise
     * returns the picture description, or "" when that is absent.
     */
    public String getSourceLink() {
        if (messageView != null && messageView.getText() != null && messageView.getText().length() > 0) {
            return this.getIntent().getStringExtra("source");
        }
        return this.getIntent().getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION") != null ? this.getIntent().getStringExtra("com.veldefen.share.PICTURE_DESCRIPTION") : "";
    }

    /**
     * Sleeps delay ms on the calling thread, then POSTs text to graphPath/comments; the
     * CommentRequest answer shows a toast and finishes the activity.
     */
    private void postComment(String text, String graphPath, int delay) {
        showProgress();
        final Bundle b = new Bundle();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                if (BaseApplication.debugEnabled) {
                    ex.printStackTrace();
                }
            }
        }
        b.putString("message", text);
        graphRequester.executeAsync(graphPath + "/comments", b, "POST", graphCallback, new CommentRequest());
    }
}
