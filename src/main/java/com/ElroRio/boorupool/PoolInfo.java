/*
 * Holds one pool's fields, read as strings from a pool JSON object. optString returns an empty
 * string for a missing key instead of throwing.
 */
package com.ElroRio.boorupool;

import org.json.JSONObject;

class PoolInfo {

    /**
     * Package-visible so that the providers can put it into the pool's image URL.
     */
    String id;
    private String name;
    private String userId;
    private String createdAt;
    private String postCount;
    private String description;

    public PoolInfo() {
    }


    public PoolInfo(JSONObject object) {
        id = object.optString("id");
        name = object.optString("name");
        userId = object.optString("user_id");
        createdAt = object.optString("created_at");
        postCount = object.optString("post_count");
        description = object.optString("description");
    }

    public String getName() {
        return name;
    }

}
