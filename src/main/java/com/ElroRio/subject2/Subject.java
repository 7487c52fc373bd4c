/*
 * Models one discussion subject read from JSON. parse fills the display fields and attachment
 * list, getDataMap exposes the public String fields by name through reflection, and getTags
 * derives short coloured badges for list rows from the post time, reply count and attachments.
 * @Keep marks the class to be preserved by code shrinking, which keeps the field names that
 * getDataMap reports intact.
 */
package com.ElroRio.subject2;

import android.graphics.Color;
import android.support.annotation.Keep;

import com.ElroRio.util.DateUtil;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Subject {
    public String id;
    public String type;
    public String userid;

    public String title = null;
    public String name = null;
    public String content = null;
    public String intime = null;
    public String reply = null;
    public String ordertime = null;
    public List<Attachment> attachments = new ArrayList<>();

    /**
     * Fills the given subject, or a new one when null. Keys are read in order and a missing key
     * throws JSONException, so earlier fields are set and later ones keep their prior values; id,
     * type and userid are never read here.
     */
    public static Subject parse(Subject subject, JSONObject json) {
        if (subject == null) subject = new Subject();
        try {
            subject.title = json.getString("title");
            subject.name = json.getString("name");
            subject.content = json.getString("content");
            subject.intime = json.getString("intime");
            subject.reply = json.getString("reply");
            subject.ordertime = json.getString("ordertime");
            subject.attachments = parseAttachments(json.getJSONArray("attachments"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subject;
    }

    public static Subject parse( JSONObject json) {
        return parse(null, json);
    }

    /**
     * An element that is not an object or lacks type or value is skipped, so the list holds only
     * complete attachments; an empty array gives an empty list.
     */
    public static List<Attachment> parseAttachments(JSONArray array) {
        List<Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject jsonAttachment = array.getJSONObject(i);
                Attachment attachment = new Attachment();
                attachment.type = jsonAttachment.getString("type");
                attachment.value = jsonAttachment.getString("value");
                attachments.add(attachment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return attachments;
    }

    /**
     * getFields returns public fields, inherited ones included; a null field fails instanceof, so
     * unset fields are left out rather than mapped to null, and the non-String attachments list is
     * left out too.
     */
    public Map<String, String> getDataMap() {
        Map<String, String> map = new HashMap<>();

        List<Field> fields = Arrays.asList(getClass().getFields());
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object obj = field.get(this);
                if (obj instanceof String) {
                    map.put(field.getName(), obj.toString());
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * A badge: a short label and an ARGB colour int from Color.parseColor.
     */
    public class Tag {
        public String label;
        public int color;

        public Tag(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /**
     * Tags come in the order N, R, M: N when intime is today, R when the reply count is set, not
     * "0", and ordertime is today, M when there is at least one attachment. A ParseException ends
     * the checks and keeps the tags already added; for example, intime today with an unparsable
     * ordertime and replies gives only N.
     */
    public List<Tag> getTags() {
        List<Tag> result = new ArrayList<>();

        try {
            if (DateUtil.getDaysSince(intime) == 0)
                result.add(new Tag("N", Color.parseColor("#ff2222")));

            // A null reply count (its key missing) gives no R tag.
            if (reply != null && !reply.equals("0"))
                if (DateUtil.getDaysSince(ordertime) == 0)
                    result.add(new Tag("R", Color.parseColor("#99ee00")));

            if (attachments.size() > 0) {
                attachments.get(0).type.equals("kuwo");
                result.add(new Tag("M", Color.parseColor("#ffbb33")));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }


}
