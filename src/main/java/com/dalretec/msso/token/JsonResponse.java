package com.dalretec.msso.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token server JSON answer with its HTTP status.
 */
public class JsonResponse {
    private final int status;
    private final JSONObject json;

    public JsonResponse(int status, String json) throws JSONException {
        this.status = status;
        this.json = new JSONObject(json);
    }

    public int getStatus() {
        return status;
    }

    public boolean isError() {
        return json.has("error");
    }

    public String getError() {
        return json.optString("error", null);
    }

    public String getErrorDescription() {
        return json.optString("error_description", null);
    }

    public boolean isBearer() {
        return "bearer".equalsIgnoreCase(json.optString("token_type"));
    }

    public String getAccessToken() {
        return json.optString("access_token", null);
    }

    public String getRefreshToken() {
        return json.optString("refresh_token", null);
    }
}
