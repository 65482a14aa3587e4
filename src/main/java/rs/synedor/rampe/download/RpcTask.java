package rs.synedor.rampe.download;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.synedor.rampe.MainActivity;

public class RpcTask extends RemoteCallTask {

    private Map<String, Object> parameters;

    /**
     * Seeds the credentials from MainActivity's static fields when the task is built. The caller's
     * map can override them.
     */
    public RpcTask(){
        super();
        functionalParameters.put("id_obj", MainActivity.id_obj);
        functionalParameters.put("username", MainActivity.username);
        functionalParameters.put("password", MainActivity.password);
    }

    @Override
    protected String prepareParameters(Map<String, Object> parameters) throws JSONException, UnsupportedEncodingException {

        // prepare JSON object
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : functionalParameters.entrySet())
            json.put(entry.getKey(), entry.getValue());

        // The body is one form field, "data", holding all parameters as a URL-encoded JSON object,
        // for example data=%7B%22action%22%3A4...%7D for {"action":4,...}.
        return "data="+URLEncoder.encode(json.toString(), "UTF-8");
    }
}
