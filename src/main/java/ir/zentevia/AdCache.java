/*
 * Process-wide singleton that is the listener for every AdFetchTask and routes each result to the
 * AppadViews waiting on it. AppadView fills pendingRequests (request id to task), viewsByRequest
 * (task to waiting views) and activeViews (currently attached views) before executing a task, and
 * removes itself from activeViews on detach. When a task finishes, onAdLoaded loads the image into
 * each still-active view with Glide, then drops the request from both maps. The maps have no
 * locking; the accesses shown come from view lifecycle callbacks and onPostExecute, which all run
 * on the main thread.
 */
package ir.zentevia;

import android.os.AsyncTask;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class AdCache implements AdFetchTask.AdLoadListener
{

    // this hashmap stores all requestIds => AdFetchTasks
    Map< String, AdFetchTask > pendingRequests = new HashMap<String, AdFetchTask>();

    // This map stores the set of views caring about the result for a given request
    Map< AdFetchTask, Set< AppadView > > viewsByRequest = new HashMap<AdFetchTask, Set< AppadView > >();

    // contains the set of active views across all activities
    Set< AppadView > activeViews = new HashSet<AppadView>();

    /**
     * Read by AppadView.onAttachedToWindow; while false, newly attached views start no fetch.
     */
    static boolean cachingEnabled = true;

    // clears the caching flag; attached views only request ads while it is set
    public static void disableCaching()
    {
        cachingEnabled = false;
    }

    private static AdCache instance = null;

    private AdCache()
    {
        // no public construction
    }

    /**
     * Created lazily on first use, with no locking.
     */
    public static AdCache getInstance()
    {
        if ( instance == null )
            instance = new AdCache();
        return instance;
    }

    @Override
    public final void onAdLoaded( String requestId, String adId, String image , String target )
    {
        // look up all views managed by the request and update them
        AdFetchTask request = pendingRequests.get( requestId );
        // The task found by request id is the key for the set of views that asked for this ad.
        Set< AppadView > views = viewsByRequest.get( request );
        for ( final AppadView view : views )
        {
            // A null image means the fetch failed, so no view is touched; views detached since the
            // request was made are skipped as well.
            if ( image != null && activeViews.contains( view ) )
            {
                // load the ad image into the view and show it once it is ready
                Glide.with( view.getContext() )
                        .load( image )
                        .into( new GlideDrawableImageViewTarget( view )
                        {
                            @Override
                            public final void onResourceReady( com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                                                 com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation )
                            {
                                super.onResourceReady( resource, animation );
                                // AppadView starts out GONE, so it appears only once the image has
                                // actually been drawn.
                                view.setVisibility( View.VISIBLE );
                            }
                        } );
                // The ad id and target are kept on the view for its click handler, which reports
                // the view count and opens the target.
                view.setAdId( adId );
                view.setAdTarget(target);
                // A view is filled only once per attach; a later attach registers it again under a
                // new request.
                activeViews.remove( view );
            }
        }

        // Both entries are removed whether or not any view was updated, so failed requests leave
        // nothing behind.
        pendingRequests.remove( requestId );
        viewsByRequest.remove( request );
    }

    final class ViewCountTask extends AsyncTask
    {
        private String adId;

        public ViewCountTask(String id) {
            adId = id;
        }

        /**
         * Always returns null; a non-200 status is turned into an IOException, which is swallowed
         * just like protocol errors, while any other exception is only printed.
         */
        private Void reportView()
        {
            HttpClient httpClient = new DefaultHttpClient();
            String service_url = "http://zentevia.ir/api.php?type=count";

            try
            {
                HttpGet method = new HttpGet( service_url + "&id=" + adId );
                HttpResponse response = httpClient.execute( method );
                StatusLine statusLine = response.getStatusLine();

                if ( statusLine.getStatusCode() == HttpStatus.SC_OK )
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo( out );
                    out.close();
                    out.toString();
                }
                else
                {
                    // Close the connection if something failed.
                    response.getEntity().getContent().close();
                    throw new IOException( statusLine.getReasonPhrase() );
                }
            }
            catch ( ClientProtocolException e )
            {
            }
            catch ( IOException e )
            {
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on the AsyncTask background thread, so the network call stays off the main
            // thread.
            return reportView();
        }
    }
}
