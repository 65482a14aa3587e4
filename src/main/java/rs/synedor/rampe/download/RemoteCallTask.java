package rs.synedor.rampe.download;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Class implementing a AsyncTask for posting parameters to a server and
 * returning the server's answer as a String.
 * The task merges the map passed to doInBackground() into
 * functionalParameters, which are then used to construct and send parameters.
 */
public class RemoteCallTask extends AsyncTask<Object, Void, String>{
    public AsyncResult delegate = null;

    protected Map<String, Object> functionalParameters = new HashMap<>();

    /**
     * Method that sends the request to the server.
     * When the request is done the delegate's processFinish() method is executed.
     *
     * @param params URL of the server and map with parameters that will be used to construct request
     * @return String with answer or null if exception occurred
     */
    @Override
    protected String doInBackground(Object... params) {
        HttpURLConnection httpClient;

        // params[0] is the URL and params[1] a Map or null. Its entries are merged into
        // functionalParameters and replace any defaults with the same key.
        Map map = (Map)params[1];
        if(map!=null){
            for (Map.Entry pair : (Set<Map.Entry>) map.entrySet()) {
                ((Map) functionalParameters).put(pair.getKey(), pair.getValue());
            }
        }

        // With no parameters no request is sent, and the delegate receives null.
        if(functionalParameters.size()==0) return null;

        try {
            URL url = new URL(params[0].toString());

            httpClient = (HttpURLConnection) url.openConnection();
            httpClient.setRequestMethod("POST");
            httpClient.setReadTimeout(5 * 1000);
            httpClient.setDoOutput(true);

            // prepare parameters for the request in the form param1=value1&param2=value2
            String urlParameters = prepareParameters(functionalParameters);

            // Writing the body sends it, and the stream is closed before the response is read.
            DataOutputStream wr = new DataOutputStream(httpClient.getOutputStream());
            wr.write(urlParameters.getBytes(StandardCharsets.UTF_8));
            wr.flush();
            wr.close();

            final int responseCode = httpClient.getResponseCode();
            final String responseType = String.valueOf(responseCode);
            final String responseResult = httpClient.getResponseMessage();

            // read response as String
            Reader in = new InputStreamReader(httpClient.getInputStream());
            int bsize = 1024;
            char[] buffer = new char[bsize];
            int n;
            StringBuffer out = new StringBuffer();
            // Reads until end of stream (-1). Bytes are decoded with the platform default charset.
            while((n=in.read(buffer))>0) {
                out.append(buffer,0,n);
            }
            in.close();
            return out.toString();

        } catch (IOException | JSONException e) {
            // Any I/O or JSON failure results in null for the delegate.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Notification that the request is done and it is time to notify the
     * delegate by calling its processFinish() method.
     * @param result - What the server answered, or null on failure.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Runs on the UI thread. Without a delegate the result is dropped.
        if( delegate != null ) delegate.processFinish(result);
    }

    /**
     * Method to be overridden form the child class. Its goal is to convert
     * functionalParameters to a string format, as desired by the end web service
     * @param parameters - map with parameters
     * @return - prepared string with parameters for the post method
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    protected String prepareParameters(Map<String, Object> parameters) throws JSONException, UnsupportedEncodingException {
        // Always reads functionalParameters, not the argument. For example {a=1, b=2} gives
        // "a=1&b=2", in HashMap iteration order.
        String temp="";
        for (Map.Entry<String, Object> entry : functionalParameters.entrySet()) {
            temp += entry.getKey()+"="+entry.getValue()+"&";
        }
        // Removes the trailing '&'. An empty map would fail here, which doInBackground prevents by
        // returning first.
        temp = temp.substring(0, temp.length()-1);
        return temp;
    }
}
