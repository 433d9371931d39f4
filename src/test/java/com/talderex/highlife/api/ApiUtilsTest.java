package com.talderex.highlife.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.model.CaptchaError;
import com.talderex.highlife.model.ChatMessage;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.model.Neighbours;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.Session;
import com.talderex.model.group.Comment;
import com.talderex.model.group.Comments;
import com.talderex.model.group.Group;
import com.talderex.model.group.Mail;
import com.talderex.model.group.Topic;
import com.talderex.model.group.Topics;
import com.talderex.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * ApiUtils against the server stand-in (seeded: lena 100003 and omar 100004 members, tomas 100002
 * admin, paul 100006 not joined, rick 100007 banned, nina 100008 without a profile; topic 5003 is
 * locked).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(StubServer.DEFAULT_PORT);
        mServer.reset();
        StubServer.forceCaptcha = false;
        StubServer.captchaPerMinute = 0;
    }

    /**
     * Seeded passwords are the member name plus "-pass"; login replaces the session used by every
     * later ApiUtils call.
     */
    private static Session signIn(String name) throws Exception {
        return ApiUtils.login(name, name + "-pass");
    }

    /** Calls the body and returns the code of the ApiError it must throw. */
    private static int code(Call body) throws Exception {
        try {
            body.run();
        } catch (ApiError e) {
            return e.code;
        }
        fail("no ApiError");
        return 0;
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Encodes a blank 200 x 200 RGB image as JPEG, giving real image bytes for the upload
     * endpoints.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Downloads the whole body in 4096-byte chunks, so photo tests can compare the served bytes
     * with the uploaded ones.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void signInKeepsTheSessionUntilLogout() throws Exception {
        // Login accepts the email form too, and resolves to lena's id, 100003.
        Session session = ApiUtils.login("lena@example.com", "lena-pass");
        assertEquals(100003L, session.userId);
        assertEquals("Lena Park", ApiUtils.getUser(String.valueOf(session.userId)).name);
        // A restart builds a new HighLifeApi, which reads the stored session.
        HighLifeApplication app = HighLifeApplication.getApp();
        // The access token matches, so login also stores the session where a new HighLifeApi reads
        // it.
        assertEquals(session.accessToken, new HighLifeApi(app).getSession().accessToken);

        ApiUtils.logout();
        assertNull(ApiUtils.getSession());
        // logout clears both the in-memory session and the stored one.
        assertNull(new HighLifeApi(app).getSession());

        // A third-party token signs in nina, who has no profile yet.
        assertEquals(100008L, ApiUtils.thirdLogin(app, "tp-nina-2b9c").userId);
        assertEquals(100008L, ApiUtils.getSession().userId);
    }

    @Test
    public void wrongPasswordAndBadSessionAreApiErrors() throws Exception {
        assertEquals(121, code(() -> ApiUtils.login("lena", "nope")));
        Session stale = new Session();
        stale.accessToken = "expired";
        stale.userId = 100003;
        // A session with an unknown token is passed straight to ApiUtils without logging in, so
        // the next call fails on the server side with 103.
        ApiUtils.setAndustarSession(stale);
        assertEquals(103, code(() -> ApiUtils.getGroupInfo()));
    }

    @Test
    public void profileIsReadCompletedAndUpdated() throws Exception {
        signIn("nina");
        // 9350 is returned while nina has no profile; postUserProfile then creates one.
        assertEquals(9350, code(() -> ApiUtils.getUserProfile("100008")));
        UserProfile made = ApiUtils.postUserProfile("100008", null, "Nina B", "true", "Hi",
                "female", "1991-3-7");
        // The birthday is sent as "1991-3-7" and comes back zero-padded as "1991-03-07".
        assertEquals("1991-03-07", made.birthday);
        assertEquals("Nina B", made.name);

        byte[] avatar = jpeg();
        // The fields passed as null are left unchanged, so the name stays "Nina B" and the gender
        // stays female while the avatar and bio are replaced.
        UserProfile updated = ApiUtils.updateProfile("100008", new ByteArrayInputStream(avatar),
                null, "New bio", null);
        assertEquals("New bio", updated.description);
        assertEquals("Nina B", updated.name);
        assertEquals("female", ApiUtils.getUserProfile("100008").gender);
        assertTrue(fetch(updated.largeAvatar).length > 0);

        GeoUser lena = ApiUtils.getGeoUserProfile("100003");
        assertEquals("Lena Park", lena.name);
        // lena's seeded location is returned with her geo profile.
        assertNotNull(lena.geography.latitude);
    }

    @Test
    public void joiningMakesAMember() throws Exception {
        signIn("paul");
        Group before = ApiUtils.getGroupInfo();
        // paul starts with role "1000"; joining moves him to "1001" and raises the member count by
        // one.
        assertEquals("1000", before.memberRole);
        assertEquals("100001", before.owner.id);
        ApiUtils.joinGroup();
        Group after = ApiUtils.getGroupInfo();
        assertEquals("1001", after.memberRole);
        assertEquals(before.memberCount + 1, after.memberCount);
        // A banned member's post is refused with 1000 (which logs the user out).
        signIn("rick");
        assertEquals(1000, code(() -> ApiUtils.createNewTopic("t", "c")));
    }

    @Test
    public void topicsAreCreatedListedLikedEditedAndDeleted() throws Exception {
        signIn("lena");
        // The topic carries one image; it is given seqId "1", and its alt URL serves the stored
        // bytes.
        Topic topic = ApiUtils.createNewTopic("Fog walk", "See <图片1>",
                new ByteArrayInputStream(jpeg())).topic;
        assertEquals("1", topic.photos.get(0).seqId);
        assertTrue(fetch(topic.photos.get(0).alt).length > 0);
        // The new topic comes first in both the group list and the author's own list.
        assertEquals(topic.id, ApiUtils.getGroupTopics(0, 20).topics.get(0).id);
        assertEquals(topic.id, ApiUtils.getMyCreatedTopics(0, 20).topics.get(0).id);

        // The liked flag on the listed topic follows addLikedTopic and removeLikedTopic.
        ApiUtils.addLikedTopic(topic.id);
        assertTrue(ApiUtils.getGroupTopics(0, 20).topics.get(0).liked);
        ApiUtils.removeLikedTopic(topic.id);
        assertFalse(ApiUtils.getGroupTopics(0, 20).topics.get(0).liked);
        assertEquals("Fog", ApiUtils.modifyTopic(topic.id, "Fog", "c").topic.title);

        signIn("omar");
        // 4007 is returned when a member who did not write the topic tries to edit it.
        assertEquals(4007, code(() -> ApiUtils.modifyTopic(topic.id, "x", "y")));
        signIn("lena");
        ApiUtils.deleteTopic(topic.id);
        Topics left = ApiUtils.getGroupTopics(0, 20);
        for (Topic t : left.topics) {
            assertFalse(topic.id.equals(t.id));
        }
    }

    @Test
    public void lockedTopicRefusesComments() throws Exception {
        signIn("lena");
        // Topic 5003 is locked in the seed; 5001 refuses replies only while tomas, the admin,
        // keeps it locked, and accepts them again after unlockTopic.
        assertEquals(4004, code(() -> ApiUtils.replyTopic("5003", "hello", null)));
        signIn("tomas");
        ApiUtils.lockTopic("5001");
        signIn("lena");
        assertEquals(4004, code(() -> ApiUtils.replyTopic("5001", "hello", null)));
        signIn("tomas");
        ApiUtils.unlockTopic("5001");
        signIn("lena");
        assertEquals("hello", ApiUtils.replyTopic("5001", "hello", null).text);
    }

    @Test
    public void commentsQuoteAndCaptcha() throws Exception {
        signIn("omar");
        Comments page = ApiUtils.getComments("5001", 0, 20);
        // 5001 has three seeded comments, and the second one quotes 70001.
        assertEquals(3, page.total);
        assertEquals("70001", page.comments.get(1).quoteComment.id);
        // The third argument is the id of the quoted comment, and the reply returns with that
        // quote and its author filled in.
        Comment reply = ApiUtils.replyTopic("5001", "See you there", "70003");
        assertEquals("70003", reply.quoteComment.id);
        assertEquals("Omar Haddad", reply.author.name);
        assertEquals(4, ApiUtils.getComments("5001", 0, 20).total);
        // Of the four, only 70003 is by the topic's author.
        assertEquals("70003", ApiUtils.getOpComments("5001", 0, 20).comments.get(0).id);

        StubServer.forceCaptcha = true;
        CaptchaError captcha = null;
        try {
            ApiUtils.replyTopic("5001", "Again", null);
            fail("no captcha asked");
        } catch (ApiError e) {
            assertEquals(1007, e.code);
            captcha = Utils.getCaptcha(e);
        }
        assertTrue(fetch(captcha.captchaUrl).length > 0);
        String answer = mServer.captchaAnswer(captcha.captchaToken);
        assertEquals("Again", ApiUtils.replyTopicWithCaptcha("5001", "Again", null,
                captcha.captchaToken, answer).text);
    }

    @Test
    public void mailIsSentReadAndBlocked() throws Exception {
        signIn("lena");
        ApiUtils.sendMail("Hi Omar", "100004", null, null);
        signIn("omar");
        // The thread shows one unread mail until getThread reads it, after which the count is 0.
        assertEquals(1, ApiUtils.getUserThread("100003").unread_count);
        List<Mail> thread = ApiUtils.getThread("100003", 0, 10);
        // The newest mail is last in the list, so lena's mail is at the end.
        Mail last = thread.get(thread.size() - 1);
        assertEquals("Hi Omar", last.content);
        assertEquals("100003", last.senderId);
        assertEquals(0, ApiUtils.getUserThread("100003").unread_count);

        // After omar blocks lena, her next mail to him is refused with 9002.
        ApiUtils.blockUser("100003");
        signIn("lena");
        assertEquals(9002, code(() -> ApiUtils.sendMail("Hello?", "100004", null, null)));
    }

    @Test
    public void photosAreUploadedServedAndDeleted() throws Exception {
        signIn("lena");
        byte[] image = jpeg();
        Photo photo = ApiUtils.uploadPhoto("100003", new ByteArrayInputStream(image));
        assertEquals(photo.id, ApiUtils.getPhotos("100003").get(0).id);
        // The photo URL serves exactly the bytes that were uploaded.
        assertArrayEquals(image, fetch(photo.url));
        ApiUtils.deletePhoto("100003", photo.id);
        assertTrue(ApiUtils.getPhotos("100003").isEmpty());
        // Deleting a photo that is already gone gives 9355.
        assertEquals(9355, code(() -> ApiUtils.deletePhoto("100003", photo.id)));
    }

    @Test
    public void neighboursAreNearestFirstAndLocationCanBeCleared() throws Exception {
        signIn("lena");
        Neighbours near = ApiUtils.getNeighbours(-122.4148, 37.7599, 0, 20);
        // 100001 is the nearest member to the given point, count matches the number of users as a
        // string, and the caller is never in the list.
        assertEquals("100001", near.users.get(0).id);
        assertEquals(String.valueOf(near.users.size()), near.count);
        for (GeoUser user : near.users) {
            assertFalse("100003".equals(user.id));
        }
        ApiUtils.clearLocationInfo();
        // After clearLocationInfo, lena's geo profile has no geography at all.
        assertNull(ApiUtils.getGeoUserProfile("100003").geography);
    }

    @Test
    public void chatHistoryIsNewestFirstWithAuthors() throws Exception {
        signIn("lena");
        ApiUtils.sendChatMessage("Morning all");
        ApiUtils.sendChatMessage("Fog again");
        signIn("omar");
        // With no bounds the history is newest first. Passing the newest message's id as the first
        // argument returns the messages before it, so "Morning all" comes first.
        List<ChatMessage> history = ApiUtils.getChatHistory(null, null, "20");
        assertEquals("Fog again", history.get(0).message.content);
        assertEquals("Lena Park", history.get(0).author.name);
        List<ChatMessage> older = ApiUtils.getChatHistory(history.get(0).message.id, null, "20");
        assertEquals("Morning all", older.get(0).message.content);
    }

    @Test
    public void versionIsTheServers() throws Exception {
        assertEquals(0, ApiUtils.getVersion().getInt("r"));
        assertEquals(201, ApiUtils.getVersion().getInt("version_max"));
    }
}
