package com.prilerex.hiveprotocol;

import com.prilerex.hivecore.Response;
import com.prilerex.hivecore.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game server's reply: the transport result and, once a JSON body came back, what the API's
 * own parse reads from it. It is a success when the call went through, the body is JSON and the
 * parse accepts it.
 */
public class ProtocolResponse {
    private Result result = new Result(Result.Code.Failed, null);
    private boolean accepted = false;

    public Result getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result.getCode() == Result.Code.Success && accepted;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    void read(Response response) {
        result = response.getResult();
        byte[] content = response.getContent();
        if (result.getCode() != Result.Code.Success || content == null) return;
        try {
            accepted = parse(new JSONObject(new String(content, "UTF-8")));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            result.setMessage("Invalid response: " + e.getMessage());
        }
    }

    /**
     * Reads the API's fields from the reply; false when the server answered with an error, which by default is any
     * result but 0.
     */
    protected boolean parse(JSONObject json) throws JSONException {
        return json.optInt("result", -1) == 0;
    }
}
