/*
 * Parses each request's JSON envelope and runs the named operation through
 * OperationDispatcher.MANAGER. The operation either runs on the calling thread with its result
 * sent back, or runs on the background executor after an immediate fixed "ok" acknowledgement.
 * Results and failures are serialized with Gson into a Response that carries the request id.
 */
package com.torlelin.node.server;

import com.torlelin.node.server.operations.data.Response;
import com.torlelin.node.server.operations.OperationDispatcher;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.gson.Gson;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class CommandDispatcher {

    private static Logger _log = Logger.getLogger(CommandDispatcher.class);

    /**
     * Built once and carries no id, so this acknowledgement cannot be matched to a request by id.
     */
    private static final String okResponseJson;

    static {
        Response tempResp = new Response();
        tempResp.setStatus(true);
        tempResp.setMessage("ok");
        okResponseJson = new Gson().toJson(tempResp);
    }

    public static void dispatch(String msg, Function<String, Void> callback) {

        JSONObject json = new JSONObject(msg);
        String type = json.getString("type");
        // The fields type, mainThread and id must all be present. A missing or mistyped field
        // throws JSONException to the caller, which ends that client's connection.
        boolean mainThread = json.getBoolean("mainThread");
        String id = json.getString("id");
        if(mainThread) {
            execute(msg, type, callback, id);
        } else {
            // run in the background and acknowledge immediately
            BackgroundExecutor.getInstance().submitNamedTask("Run command " + type,
                    () -> execute(msg, type, CommandDispatcher::ignoreResponse, id));
            callback.apply(okResponseJson);
        }

    }

    private static Void ignoreResponse(String msg) {
        return null;
    }

    private static void execute(String msg, String type, Function<String, Void> callback, String id) {
        Response response = new Response();
        response.setId(id);

        try {
            response.setMessage(OperationDispatcher.MANAGER.execute(msg, type));
            response.setStatus(true);
        } catch (Throwable e) {
            _log.warn("Message processing failed", e);
            response.setMessage(e.getMessage());
            response.setStatus(false);
        }
        try {
            String _response = new Gson().toJson(response);
            callback.apply(_response);
        } catch (Exception e) {
            _log.error("could not send response for " + msg, e);
        }
    }

}
