/*
 * Runs one HTTP call off the UI thread and reports the outcome to an OnTaskCompleted listener. The
 * execute arguments are, in order: the HTTP method, a service method name, the URL, a query-style
 * parameter string and a frame id. The parameters are re-encoded as a UTF-8 form body.
 * doInBackground fills responseString and bError, and onPostExecute passes them, with the method
 * name and frame id, to the listener on the UI thread.
 */
package com.daldalin.dagcheckpoint;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

public class RequestTask extends AsyncTask<String, String, String> {

    // Response received from the server
    private String responseString = "";
    /**
     * The service method name; it is passed back to the listener together with idTrame so the
     * caller can tell which request finished.
     */
    private String MethodString = "";

    private OnTaskCompleted listener;
    private String idTrame="";
    /**
     * Set to true for a non-200 status or for any exception caught in doInBackground.
     */
    private Boolean bError=false;

    public RequestTask(OnTaskCompleted taskCompleted) {
        this.listener=taskCompleted;
    }

    @Override
    protected String doInBackground(String... uri) {

        try {


            //HTTP method, service method name and URL of the webservice
            String sMethod = uri[0];
            MethodString= uri[1];
            String url= uri[2];
            // Index 4 is read before index 3. With fewer than five arguments an
            // ArrayIndexOutOfBoundsException is thrown, caught below as a RuntimeException and
            // reported as an error.
            idTrame=uri[4];

            //Get all parameters
            String sParameters = uri[3];
            HashMap<String, String> postDataParams = new HashMap<String, String>();
            String[] arrOfParameters = sParameters.split("&");
            Integer iItem;
            for (iItem=0;iItem<arrOfParameters.length;iItem++){

                String sTmp=arrOfParameters[iItem];
                String[] arrOfDetil = sTmp.split("=");

                // A piece with exactly one "=" becomes a key and value pair; anything else keeps
                // its first part as the key with an empty value. For example, "a=1&flag&b=x=y"
                // gives a=1, flag="" and b="". A repeated key keeps its last value.
                if (arrOfDetil.length==2)
                {
                    postDataParams.put(arrOfDetil[0], arrOfDetil[1]);
                }
                else
                {
                    postDataParams.put(arrOfDetil[0], "");
                }
            }

            URL requestUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

            conn.setRequestMethod(sMethod);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();

            // Reading the response code completes the request once the body has been written and
            // closed above.
            int responseCode=conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                while ((line=br.readLine()) != null) {
                    // Lines are joined with no separator, so any line breaks in the response body
                    // are lost.
                    responseString += line;
                }
                br.close();
            }
            else {
                // Any status other than 200 discards the body and flags an error.
                bError=true;
                responseString = "";
            }
            conn.disconnect();

        } catch (ClientProtocolException e) {
            if (MethodString.equals("inserteventaccess")){
                responseString = MethodString;
            }
            bError = true;
            responseString = "";
        } catch (IOException e) {
            if (MethodString.equals("inserteventaccess")){
                responseString = MethodString;
            }
            bError = true;
            responseString = "";
        }
        catch (RuntimeException e){
            if (MethodString.equals("inserteventaccess")){
                responseString = MethodString;
            }
            bError = true;
            responseString = "";
        }


        // onPostExecute receives this null and reads the result from the fields instead.
        return null;

    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread once doInBackground returns, with the error flag, method name,
        // response text and frame id.
        listener.onTaskCompleted(bError,MethodString,responseString,idTrame);
    }

    /**
     * Joins the pairs as key=value with "&", URL-encoding both key and value in UTF-8. HashMap
     * iteration order decides the order of the pairs, so it can differ from the order of the input
     * string.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

        }

        return result.toString();
    }
}
