package ir.zentevia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Image view that requests one ad each time it is attached to a window and stays hidden until the
 * ad image has loaded.
 */
public class AppadView extends ImageView
{
    /** identifier of the currently displayed ad. */
    private String adId;
    /** position id sent with the ad request. */
    private String adPosition;
    /** size of the ad to be fetched. Only supports small, medium and large */
    private String adSize;
    /** the target that will be applied to the ad view upon being clicked. */
    private String adTarget;
    /** publisher's unique ad unit token. */
    private String token;
    /** publisher's application version name. */
    private String appVer;
    /** publisher's application package name. */
    private String appPackage;
	
	/** constructor that must be present in android SDK. This is the construct that is called when the view is instantiated from an XML layout file. */
    public AppadView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
		boolean inEditMode = false;
        // this block will only get executed during normal execution when the view is displayed
        if ( !isInEditMode()  | inEditMode )
        {
            try
            {
                // by default, hide the view.
                setVisibility( View.GONE );
                setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Every click reports the ad id first and then opens the target.
                        AdCache.getInstance().new ViewCountTask( adId ).execute();
                        if ( adTarget.startsWith( "smsto:" ) )
                        {
                            // Extract the message content for Messaging Intent
                            int firstColonIndex = adTarget.indexOf( ':' );
                            int secondColonIndex = adTarget.indexOf( ':', firstColonIndex + 1 );
                            String message = "";

                            Intent smsIntent = new Intent( Intent.ACTION_VIEW );
                            smsIntent.setType( "vnd.android-dir/mms-sms" );

                            if ( secondColonIndex != -1 )
                            {
                                message = adTarget.substring( secondColonIndex + 1 );
                                smsIntent.setData( Uri.parse( adTarget.substring( 0, secondColonIndex ) ) );
                            }
                            else
                                smsIntent.setData( Uri.parse( adTarget) );

                            smsIntent.putExtra( Intent.EXTRA_TEXT, message );

                            try
                            {
                                // A missing handler or any other start failure is printed and
                                // ignored, so a click never crashes the app.
                                getContext().startActivity( smsIntent );
                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            Intent intent = new Intent( Intent.ACTION_VIEW );
                            intent.setData( Uri.parse( adTarget ) );
                            try
                            {
                                getContext().startActivity( intent );
                            }
                            catch ( Exception e )
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                } );

                // get all the view properties
                adId = "0";
                // The token is read from an un-namespaced "token" attribute in the layout XML.
                token = attrs.getAttributeValue( null, "token" );
                adPosition = "43629";
                if (adPosition == null)
                {
                    adPosition = "0";
                }
                
    			// The version name and package name are sent with every ad request.
    			appVer = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
    			appPackage = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).packageName;

                this.setFocusable(false);
                this.setVerticalScrollBarEnabled(false);
                this.setHorizontalScrollBarEnabled(false);
            }
            // if an exception has occurred in here, just ignore it and continue.
            catch ( Exception e ){}
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
    	try
    	{
	        super.onAttachedToWindow();
	
	        // get the view size by getting the view layout properties
	        ViewGroup.LayoutParams lp = getLayoutParams();
	        float scale = getContext().getResources().getDisplayMetrics().density;
	        // The size is fixed at 320 by 48 dp, converted to pixels and overriding the layout:
	        // density 2.0 gives 640 by 96 px.
	        lp.width = (int) ( 320 * scale );
	        lp.height = (int) ( 48 * scale );
	        setMeasuredDimension( lp.width, lp.height );
            setLayoutParams( lp );
	
	        // These thresholds are compared against pixels, not dp: density 0.75 gives 240
	        // (small), 1.0 gives 320 (medium), and anything above gives large.
	        if ( lp.width <= 240 )
	            adSize = "small";
	        else if ( lp.width <= 320 )
	            adSize = "medium";
	        else
	            adSize = "large";
	
	        // fetch the ad view for the item
	        AdCache adCache = AdCache.getInstance();
	        // first remove the current object in case it wasn't removed because it was detached during ad fetching
	        unregister();
	        // A new id on each attach means each attachment starts its own request.
	        String requestUid = UUID.randomUUID().toString();
	        if ( AdCache.cachingEnabled )
	        {
	            AdFetchTask currentTask = adCache.pendingRequests.get( requestUid );
	            if ( adCache.pendingRequests.get( requestUid ) == null )
	            {
	            	String query = "&pos=" + this.getAdPosition() + "&size=" + this.getAdSize() + "&ver=" + Uri.encode( this.getAppVer() ) + "&app=" + this.getAppPackage();
	                AdFetchTask req = new AdFetchTask( requestUid, query, adCache );
	                // The request, its view set and the active flag are registered before execute,
	                // so onAdLoaded finds them when the result arrives.
	                adCache.pendingRequests.put( requestUid, req );
	                adCache.activeViews.add( this );
	                Set< AppadView > views = new HashSet<AppadView>();
	                views.add( this );
	                adCache.viewsByRequest.put( req, views );
	                req.execute();
	            }
	            // if there's a pending request, add this view to the list
	            else
	            {
	                adCache.viewsByRequest.get( currentTask ).add( this );
	                adCache.activeViews.add( this );
	            }
	        }
    	} catch (Exception ex) {
    		
    	}
    }

    @Override
    public void onDetachedFromWindow()
    {
        // Leaving the active set means a result that arrives later is not loaded into a detached
        // view.
        unregister();
        super.onDetachedFromWindow();
    }

    private void unregister()
    {
        AdCache adCache = AdCache.getInstance();
        adCache.activeViews.remove( this );
    }

    /**
     * These static settings are forwarded to CacheHelper and apply process-wide, not per view.
     */
    public static void setDiskCachingDefaultCacheTimeout( int defaultTimeout )
    {
        CacheHelper.setDefaultCacheTimeout( defaultTimeout );
    }

    public static void setDiskCachingEnabled( boolean isEnabled )
    {
        CacheHelper.setDiskCachingEnabled( isEnabled );
    }

    public static void setMemoryCachingEnabled( boolean isEnabled )
    {
        CacheHelper.setMemoryCachingEnabled( isEnabled );
    }


    public String getAdId()
    {
        return adId;
    }

    public String getAdPosition()
    {
        return adPosition;
    }

    public String getAdSize()
    {
        return adSize;
    }

    public String getAdTarget()
    {
        return adTarget;
    }

    public String getAppPackage() {
		return appPackage;
	}

	public String getAppVer() {
		return appVer;
	}

	public String getToken()
    {
        return token;
    }

    public AppadView(Context context) {
    	
    	super(context);
    	// Creating the view in code always throws; only XML inflation is supported, because the
    	// token comes from the layout attributes.
    	throw new RuntimeException("AppadView should be instantiated through layout file");
		
	}



	public void setAdId( String adId )
    {
        this.adId = adId;
    }


    public void setAdPosition( String adPosition )
    {
        this.adPosition = adPosition;
    }

    public void setAdSize( String adSize )
    {
        this.adSize = adSize;
    }


    public void setAdTarget( String adTarget )
    {
        this.adTarget = adTarget;
    }


	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}


	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}


	public void setToken( String token )
    {
        this.token = token;
    }

    
}
