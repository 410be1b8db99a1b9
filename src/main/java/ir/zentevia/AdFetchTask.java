/*
 * AsyncTask that requests one ad from the ad service with the caller's query appended, parses an
 * "adId|image|target" reply, and hands the result to its AdLoadListener on the main thread. The
 * request id it was given is echoed back so AdCache can find the views waiting on it. fetchAd runs
 * in the background and writes the adId and adTarget fields, which onPostExecute reads afterwards.
 * The returned image string also signals success: it is null on any network or HTTP failure.
 */
package ir.zentevia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdFetchTask extends AsyncTask
{
    private static final String TAG = AdFetchTask.class.getSimpleName();
    private String requestId;
    private String adId;
    private String adTarget;
    private int state;
    private String query;
    private AdLoadListener listener;
    // static cache helper
    private static CacheHelper helper = new CacheHelper();

    public AdFetchTask(String requestId, String query, AdLoadListener listener) {
        this.requestId = requestId;
        this.query = query;
        this.state = 0;
        this.listener = listener;
        // Stays "0" when the reply cannot be parsed, so the listener always receives a non-null
        // id.
        this.adId = "0";
    }

    public interface AdLoadListener {
        public void onAdLoaded( String requestId, String adId, String image , String target);
    }

    private String fetchAd()
    {
        String image = null;
        HttpClient httpClient = new DefaultHttpClient();
        // The query is appended as is, so it must start with "&" and be encoded already, as
        // AppadView builds it.
        String service_url = "https://zentevia.ir/api.php?type=ad&lib=101";
        String responseString;

        try
        {
            HttpGet method = new HttpGet( service_url + query );
            HttpResponse response = httpClient.execute( method );
            StatusLine statusLine = response.getStatusLine();

            if ( statusLine.getStatusCode() == HttpStatus.SC_OK )
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo( out );
                out.close();
                responseString = out.toString();
            }
            else
            {
                // Close the connection if something failed. no ad for now.
                response.getEntity().getContent().close();
                // A non-200 status is thrown as an IOException so it takes the same null-return
                // path as network errors.
                throw new IOException( statusLine.getReasonPhrase() );
            }
        }
        catch ( ClientProtocolException e )
        {
            return image;
        }
        catch ( IOException e )
        {
            return image;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return image;
        }

        // the response has the form adId|image|target
        if (responseString.length() >= 3) {
            image = "";
            String ad_ar[] = responseString.split("\\|");

            if (ad_ar.length >= 3) {
                adId = ad_ar[0];
                image = ad_ar[1];
                adTarget = ad_ar[2];
            }
        }

        return image;
    }

    @Override
    protected Object doInBackground( Object[] objects )
    {
        return fetchAd();
    }

    @Override
    protected void onPostExecute( Object object )
    {
        // The background result is either the image string or null.
        String image = ( String ) object;
        // A failed fetch (null image) is reported too, so the cache drops the request and its views.
        if ( listener != null )
        {
            listener.onAdLoaded( requestId, adId,image , adTarget );
        }
    }

}
