/*
 * Turns each server endpoint into a blocking static method that builds a path plus name and value
 * pairs, sends them through the application's HighLifeApi with get, post, put, delete or
 * postMultipart, and parses the JSON answer into a model with api().parse. api() looks up the
 * application's instance on every call, so a session set through setSession is seen by every later
 * call. login and thirdLogin go through keep, which installs and stores the session, and logout
 * undoes both. Server and transport failures reach the caller as ApiError or IOException.
 */
package com.talderex.highlife.utils;

import android.content.Context;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.api.HighLifeApi;
import com.talderex.highlife.model.ArteryStatus;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.ChatMessages;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.model.Message;
import com.talderex.highlife.model.Neighbours;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.model.WrappedNotification;
import com.talderex.model.Session;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Comments;
import com.talderex.model.group.Group;
import com.talderex.model.group.Mail;
import com.talderex.model.group.MailThread;
import com.talderex.model.group.Reason;
import com.talderex.model.group.SingleTopic;
import com.talderex.model.group.Topics;
import com.talderex.model.group.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

/**
 * The API calls of the app, one static method each, all going through the application's
 * HighLifeApi. They block, so call them off the main thread. Ids are decimal strings.
 */
public class ApiUtils {
    private static final String TAG = ApiUtils.class.getSimpleName();

    /**
     * Nothing is cached in this class: every call goes to whatever HighLifeApi the application
     * holds at that moment.
     */
    private static HighLifeApi api() {
        return HighLifeApplication.getApp().getHighLifeApi();
    }

    // ---- session

    /**
     * Signs in with a name or email and keeps the session, in memory and stored, so that it
     * survives a restart.
     */
    public static Session login(String name, String password) throws ApiError, IOException {
        // Parameters are given as alternating name and value arguments, here username and then
        // password.
        return keep(api().postAnonymous("auth/login", "username", name, "password", password));
    }

    /**
     * Exchanges the token another app's sign-in returned for a session, and keeps it as login does.
     */
    public static Session thirdLogin(Context context, String token) throws ApiError, IOException {
        return keep(api().postAnonymous("auth/exchange", "token", token));
    }

    private static Session keep(String json) {
        // The answer is parsed, made the session every later request uses, and then saved with the
        // application as context; both sign-in paths share these steps so they can't drift apart.
        Session session = api().parse(json, Session.class);
        api().setSession(session);
        session.save(HighLifeApplication.getApp());
        return session;
    }

    /**
     * Drops the session here at once; revoking its token on the server is tried on a background
     * thread, and its failure is only logged.
     */
    public static void logout() {
        // The old session is read before it is cleared, because afterwards getSession() gives null
        // and the thread needs it to revoke the token.
        final Session session = api().getSession();
        api().setSession(null);
        Session.clear(HighLifeApplication.getApp());
        // When nobody was signed in there is no token to revoke, so no thread is started.
        if (session == null) {
            return;
        }
        // The instance is taken once here so the background thread revokes through the same
        // HighLifeApi that held the session.
        final HighLifeApi api = api();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    api.revoke(session);
                } catch (Exception e) {
                    NLog.d(TAG, "logout: " + e);
                }
            }
        }).start();
    }

    /**
     * The current session, reloaded from storage after a restart; null when signed out.
     */
    public static Session getSession() {
        return api().getSession();
    }

    /**
     * Unlike keep, this only sets the session in memory; nothing is written to storage.
     */
    public static void setAndustarSession(Session session) {
        api().setSession(session);
    }

    /**
     * Handing out the API's own Gson keeps callers' parsing in step with the way api().parse reads
     * answers.
     */
    public static Gson getGson() {
        return api().getGson();
    }

    // ---- users and profiles

    public static User getUser(String uid) throws ApiError, IOException {
        return api().parse(api().get("users/" + uid), User.class);
    }

    /**
     * Code 9350 when the user has no profile yet.
     */
    public static UserProfile getUserProfile(String uid) throws ApiError, IOException {
        return api().parse(api().get("users/" + uid + "/profile"), UserProfile.class);
    }

    /**
     * Creates or completes the profile. showBirthday is "true" or "false", gender "male" or
     * "female"; avatar may be null.
     */
    public static UserProfile postUserProfile(String uid, InputStream avatar, String name,
                                              String showBirthday, String bio, String gender,
                                              String birthday) throws ApiError, IOException {
        // bio is sent under the field name "description"; the avatar is the multipart file part
        // and the rest are text fields.
        return api().parse(api().postMultipart("users/" + uid + "/profile", "avatar", avatar,
                "name", name, "description", bio, "gender", gender, "birthday", birthday,
                "show_birthday", showBirthday), UserProfile.class);
    }

    /**
     * Changes only what is given: null or empty values leave the field as it is.
     */
    public static UserProfile updateProfile(String uid, InputStream avatar, String name,
                                            String desc, String showBirthday)
            throws ApiError, IOException {
        // Uses the same endpoint as postUserProfile but sends only name, description, avatar and
        // show_birthday, so gender and birthday are never touched here.
        return api().parse(api().postMultipart("users/" + uid + "/profile", "avatar", avatar,
                "name", name, "description", desc, "show_birthday", showBirthday),
                UserProfile.class);
    }

    public static GeoUser getGeoUserProfile(String uid) throws ApiError, IOException {
        return api().parse(api().get("users/" + uid + "/geo"), GeoUser.class);
    }

    public static void reportUser(String uid, String reasonId) throws ApiError, IOException {
        api().post("users/" + uid + "/report", "reason_id", reasonId);
    }

    public static void blockUser(String uid) throws ApiError, IOException {
        api().post("users/" + uid + "/block");
    }

    // ---- group

    /**
     * The group, with the caller's role in member_role.
     */
    public static Group getGroupInfo() throws ApiError, IOException {
        return api().parse(api().get("group"), Group.class);
    }

    public static Group joinGroup() throws ApiError, IOException {
        return api().parse(api().post("group/join"), Group.class);
    }

    // ---- topics

    public static Topics getGroupTopics(int start, int count) throws ApiError, IOException {
        // The three topic lists differ only in the filter value handed to getTopics: null for the
        // whole group, "created" or "replied".
        return getTopics(start, count, null);
    }

    public static Topics getMyCreatedTopics(int start, int count) throws ApiError, IOException {
        return getTopics(start, count, "created");
    }

    public static Topics getReplyedTopics(int start, int count) throws ApiError, IOException {
        return getTopics(start, count, "replied");
    }

    private static Topics getTopics(int start, int count, String filter)
            throws ApiError, IOException {
        // start and count travel as decimal strings, as every parameter value does; for example
        // start 20 and count 20 ask for items 20 to 39.
        return api().parse(api().get("topics", "start", String.valueOf(start),
                "count", String.valueOf(count), "filter", filter), Topics.class);
    }

    /**
     * The image becomes the topic's photo 1, shown where content has "<图片1>".
     */
    public static SingleTopic createNewTopic(String title, String content, InputStream jpeg)
            throws ApiError, IOException {
        // The JPEG goes up as the multipart part "image"; the two-argument overload below passes
        // null for it.
        return api().parse(api().postMultipart("topics", "image", jpeg,
                "title", title, "content", content), SingleTopic.class);
    }

    public static SingleTopic createNewTopic(String title, String content)
            throws ApiError, IOException {
        // A topic with text only: the image stream is null.
        return createNewTopic(title, content, null);
    }

    public static SingleTopic modifyTopic(String id, String title, String content)
            throws ApiError, IOException {
        // Edits send title and content as plain form fields; no image can be changed this way.
        return api().parse(api().post("topics/" + id, "title", title, "content", content),
                SingleTopic.class);
    }

    public static void deleteTopic(String id) throws ApiError, IOException {
        api().delete("topics/" + id);
    }

    public static void deleteAndForbid(String id) throws ApiError, IOException {
        api().post("topics/" + id + "/delete_and_ban");
    }

    public static void lockTopic(String id) throws ApiError, IOException {
        api().post("topics/" + id + "/lock");
    }

    public static void unlockTopic(String id) throws ApiError, IOException {
        api().post("topics/" + id + "/unlock");
    }

    public static void addLikedTopic(String id) throws ApiError, IOException {
        // A like is added with PUT and removed with DELETE on the same path, so each call names
        // its wanted state rather than toggling.
        api().put("topics/" + id + "/like");
    }

    public static void removeLikedTopic(String id) throws ApiError, IOException {
        api().delete("topics/" + id + "/like");
    }

    public static void reportTopic(String topicId, String reasonId) throws ApiError, IOException {
        api().post("topics/" + topicId + "/report", "reason_id", reasonId);
    }

    public static Reason getReportReason() throws ApiError, IOException {
        // The reasons are fetched as a single Reason object; their ids are what the report methods
        // take as reasonId.
        return api().parse(api().get("report_reasons"), Reason.class);
    }

    // ---- comments

    /**
     * Comments from item start, oldest first.
     */
    public static Comments getComments(String topicId, int start, int count)
            throws ApiError, IOException {
        // A null op asks for all comments; getOpComments passes "1" instead.
        return getComments(topicId, start, count, null);
    }

    /**
     * As getComments, the topic author's comments only.
     */
    public static Comments getOpComments(String topicId, int start, int count)
            throws ApiError, IOException {
        return getComments(topicId, start, count, "1");
    }

    private static Comments getComments(String topicId, int start, int count, String op)
            throws ApiError, IOException {
        return api().parse(api().get("topics/" + topicId + "/comments",
                "start", String.valueOf(start), "count", String.valueOf(count), "op", op),
                Comments.class);
    }

    /**
     * Code 1007 asks for a captcha: retry with replyTopicWithCaptcha and the token of the error.
     */
    public static Comment replyTopic(String topicId, String text, String quoteCommentId)
            throws ApiError, IOException {
        // The first attempt carries no captcha token or answer; both are null.
        return replyTopicWithCaptcha(topicId, text, quoteCommentId, null, null);
    }

    public static Comment replyTopicWithCaptcha(String topicId, String text, String quoteCommentId,
                                                String captchaToken, String answer)
            throws ApiError, IOException {
        // quoteCommentId names the comment being quoted and, like the captcha fields, is passed as
        // a plain form value.
        return api().parse(api().post("topics/" + topicId + "/comments", "content", text,
                "quote_comment_id", quoteCommentId, "captcha_token", captchaToken,
                "captcha_answer", answer), Comment.class);
    }

    public static void deleteComment(String topicId, String commentId)
            throws ApiError, IOException {
        api().delete("topics/" + topicId + "/comments/" + commentId);
    }

    public static void reportComment(String topicId, String commentId, String reasonId)
            throws ApiError, IOException {
        api().post("topics/" + topicId + "/comments/" + commentId + "/report",
                "reason_id", reasonId);
    }

    // ---- mail

    /**
     * captchaToken and answer are null unless a 1007 asked for a captcha.
     */
    public static Mail sendMail(String text, String receiverId, String captchaToken, String answer)
            throws ApiError, IOException {
        return api().parse(api().post("mail", "receiver_id", receiverId, "content", text,
                "captcha_token", captchaToken, "captcha_answer", answer), Mail.class);
    }

    /**
     * Up to count mails of the conversation with targetId, with ids up to beforeMailId (0 for the
     * newest), in ascending order. Marks the caller's incoming mails read.
     */
    public static List<Mail> getThread(String targetId, int beforeMailId, int count)
            throws ApiError, IOException {
        // The anonymous TypeToken subclass keeps the generic type List<Mail> at run time, which a
        // Class object can't express, so parse can build a list of Mail.
        return api().parse(api().get("mail/" + targetId, "before_id", String.valueOf(beforeMailId),
                "count", String.valueOf(count)), new TypeToken<List<Mail>>() {
        }.getType());
    }

    public static List<Mail> getLatestThreadMail(String targetId, int count)
            throws ApiError, IOException {
        // The newest page of a conversation, the same as getThread with 0 as beforeMailId.
        return getThread(targetId, 0, count);
    }

    public static MailThread getUserThread(String targetId) throws ApiError, IOException {
        // Reads the conversation summary for one partner, as opposed to the mails themselves.
        return api().parse(api().get("mail/" + targetId + "/thread"), MailThread.class);
    }

    public static void deleteMailThread(String targetId) throws ApiError, IOException {
        api().delete("mail/" + targetId);
    }

    /**
     * The caller's conversations for the inbox, the newest first.
     */
    public static List<MailThread> getMailThreads(int start, int count) throws ApiError, IOException {
        // Paged by start and count like the topic lists, parsed into a list through a TypeToken.
        return api().parse(api().get("mail", "start", String.valueOf(start),
                "count", String.valueOf(count)), new TypeToken<List<MailThread>>() {
        }.getType());
    }

    /**
     * Comments, quotes and likes on what the caller wrote, the newest first.
     */
    public static List<WrappedNotification> getNotifications(int start, int count)
            throws ApiError, IOException {
        return api().parse(api().get("notifications", "start", String.valueOf(start),
                "count", String.valueOf(count)), new TypeToken<List<WrappedNotification>>() {
        }.getType());
    }

    // ---- photos

    /**
     * The album, newest first.
     */
    public static List<Photo> getPhotos(String uid) throws ApiError, IOException {
        // The album comes back whole in one answer; there is no paging here.
        return api().parse(api().get("users/" + uid + "/photos"), new TypeToken<List<Photo>>() {
        }.getType());
    }

    public static Photo uploadPhoto(String uid, InputStream jpeg) throws ApiError, IOException {
        return api().parse(api().postMultipart("users/" + uid + "/photos", "image", jpeg),
                Photo.class);
    }

    public static void deletePhoto(String uid, String photoId) throws ApiError, IOException {
        api().delete("users/" + uid + "/photos/" + photoId);
    }

    // ---- neighbours

    /**
     * Note the order: longitude first. The server also records this as the caller's location.
     */
    public static Neighbours getNeighbours(double longitude, double latitude, int start, int count)
            throws ApiError, IOException {
        // The request sends latitude before longitude while the method takes longitude first, so
        // swapped arguments at a call site would silently send the wrong position.
        return api().parse(api().get("neighbours", "lat", String.valueOf(latitude),
                "lon", String.valueOf(longitude), "start", String.valueOf(start),
                "count", String.valueOf(count)), Neighbours.class);
    }

    public static void clearLocationInfo() throws ApiError, IOException {
        // Deleting "location" is the counterpart of the position that getNeighbours records.
        api().delete("location");
    }

    // ---- chat

    /**
     * Up to count messages older than beforeMsgId (null for the newest), newest first, each joined
     * with its author. The second argument is not used. The list may be changed by the caller.
     */
    public static List<ChatMessage> getChatHistory(String beforeMsgId, String unused, String count)
            throws ApiError, IOException {
        // count is already a string and is sent unchanged; a null beforeMsgId asks for the newest
        // messages.
        ChatMessages page = api().parse(api().get("chat", "before_id", beforeMsgId,
                "count", count), ChatMessages.class);
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        // A null page or message list gives an empty list, so callers always get a list, never
        // null.
        if (page != null && page.messages != null) {
            for (Message message : page.messages) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.message = message;
                // Each message's author is looked up by its authorId in the page's authors; when
                // the page has no authors, every author stays null.
                chatMessage.author = page.authors == null ? null : page.authors.get(message.authorId);
                list.add(chatMessage);
            }
        }
        return list;
    }

    public static void sendChatMessage(String text) throws ApiError, IOException {
        api().post("chat", "content", text);
    }

    // ---- pushes

    /**
     * The four notification switches: the server pushes only the kinds that are on.
     */
    public static void updateArteryStatus(ArteryStatus status) throws ApiError, IOException {
        // Each switch is sent as its String.valueOf text under its own field name; all four are
        // always sent together.
        api().post("artery_status",
                "notification_doumail", String.valueOf(status.notificationDoumail),
                "notification_topic_comment", String.valueOf(status.notificationTopicComment),
                "notification_topic_quote_comment",
                String.valueOf(status.notificationTopicQuoteComment),
                "notification_topic_like", String.valueOf(status.notificationTopicLike));
    }

    // ---- version

    /**
     * {"r":0,"version_max":N}, or a non-zero r with "err".
     */
    public static JSONObject getVersion() throws ApiError, IOException {
        String json = api().get("version");
        try {
            // Parsed with org.json instead of Gson, so the caller reads fields by key.
            return new JSONObject(json);
        } catch (JSONException e) {
            // A malformed answer is turned into an IOException, so callers handle it with network
            // errors; the raw text goes into the message.
            throw new IOException("bad version answer: " + json, e);
        }
    }
}
