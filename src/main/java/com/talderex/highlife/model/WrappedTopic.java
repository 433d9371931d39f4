/*
 * Pairs a Topic with a display date from TimeUtils and a group name shortened for display.
 */
package com.talderex.highlife.model;

import com.talderex.highlife.utils.TimeUtils;
import com.talderex.model.group.Topic;

public class WrappedTopic {
    public Topic topic;
    public String wrappedGroupName;
    public String date;

    public WrappedTopic(Topic topic) {
        this.topic = topic;
        this.date = TimeUtils.toTimeString(topic.updated);
        try {
            if (topic.group != null) {
                // Names longer than ten characters keep their first ten plus "..", so an
                // eleven-character name becomes twelve characters. A null group leaves
                // wrappedGroupName null, and any exception, such as from a null name, is printed
                // and swallowed.
                if (topic.group.name.length() > 10) {
                    this.wrappedGroupName = topic.group.name.substring(0, 10) + "..";
                } else {
                    this.wrappedGroupName = topic.group.name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
