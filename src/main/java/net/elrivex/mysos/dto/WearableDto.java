package net.elrivex.mysos.dto;

import org.json.JSONObject;

/**
 * The wearable device linked to the account, from the "wearable" object of the server's reply.
 * A missing key reads as "".
 */
public class WearableDto {

    private final String id;
    private final String name;
    private final String icon;
    private final String scheme;

    public WearableDto(JSONObject obj) {
        id = obj.optString("id", "");
        name = obj.optString("name", "");
        icon = obj.optString("icon", "");
        scheme = obj.optString("scheme", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getScheme() {
        return scheme;
    }
}
