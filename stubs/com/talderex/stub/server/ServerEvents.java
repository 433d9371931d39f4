// Stands in for the HighLife server: the events that the real server hands to its push service.
package com.talderex.stub.server;

/**
 * Receives the server stand-in's events, for a push stand-in to deliver. Register one with
 * {@link StubServer#setEvents(ServerEvents)}. Each call runs on the request's thread after the
 * change is stored and before the answer is sent. Every argument is the JSON text of an answer
 * object, in the same form the API returns it.
 */
public interface ServerEvents {

    /** A chat message for the whole group: {"author":User,"message":Message}. */
    default void onChatMessage(String chatMessage) {
    }

    /** A mail for receiverId: the Mail. */
    default void onMail(String receiverId, String mail) {
    }

    /** A comment on a topic of topicAuthorId (not sent when the author comments, or was quoted). */
    default void onComment(String topicAuthorId, String topic, String comment) {
    }

    /** A comment quoting a comment of quotedAuthorId (not sent when one quotes oneself). */
    default void onQuote(String quotedAuthorId, String topic, String comment) {
    }

    /** likerUser liked a topic of topicAuthorId (not sent for one's own topic). */
    default void onLike(String topicAuthorId, String topic, String likerUser) {
    }
}
