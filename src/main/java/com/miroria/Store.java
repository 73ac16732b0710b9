/*
 * Connects Android in-app billing to native code through a singleton that is created on first use.
 * Static entry points fetch the product list, launch a purchase or restore owned items, and
 * results return through the four native callbacks. init must run first: it stores the Context,
 * which must be an Activity for purchases, and starts the billing helper's asynchronous setup. The
 * purchase, restore and consume listeners share mHelper and check it for null, because destroy
 * disposes of it and clears it. The managed flags in PRODUCTS decide which items are consumed
 * after they are reported to native code.
 */
package com.miroria;

import android.app.Activity;
import android.content.Context;

import com.dvidearts.earthandlegend.Log;

import java.util.List;

public class Store
{

    public static final String TAG = "EarthAndLegend";

    /**
     * UNMANAGED items, and any SKU missing from PRODUCTS, are consumed through the helper after
     * being reported; managed items are only reported.
     */
    public enum Managed
    {
    	MANAGED,
    	UNMANAGED
    };

    //Create a singleton for the Store:
    private static Store instance = null;

    /**
     * Gates every log call, so nothing is logged while it is false; the same value also sets the
     * helper's debug logging each time a helper is created.
     */
    boolean DEBUG_STORE = false;

    private Context context;
    
    // The helper object
    public IabHelper mHelper = null;

    private String pk1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ";
    private String pk2 = "CDeuapN7LlcOZPTfpHozWwxtWgkT1DzJEyaeqOPub";
    private String pk3 = "+tI1kTw7oR7rm8S6rAHLJ2srOc6mC4+UORZyCK4BfxdI";
    private String pk4 = "hAJqr0ZQZCOC6AU4Qrj6fd0dqI2ps7k75D4GZ5pBDZ9mVzD1MDhRIa8iZSoFR5Ry3NU4wAhUX1CSx3eJokALFxwIDAQAB";

    /**
     * The four pieces are joined in order, and the result is passed to each IabHelper created in
     * init and onInAppRestore.
     */
    private String base64EncodedPublicKey = pk1 + pk2 + pk3 + pk4;

    /**
     * Get the singleton instance of the Store.
     *
     * @return  A reference to instance of the store.
     */
    public static Store getInstance()
    {
        // Every later call returns this same instance, and all static entry points go through it.
        if( instance == null)
        {
            instance = new Store();
        }
        return instance;
    }

	public static class ProductDescriptor {
		public String productId;	// uniquely identifies a product
		public String title;
		public String description;
		public String price;
		/**
		 * Read by the purchase and restore listeners to decide whether to consume the item after
		 * reporting it.
		 */
		public Managed managed;

		public ProductDescriptor(String productid, String title, String description, String price, Managed managed) {
			this.productId = productid;
			this.title = title;
			this.description = description;
			this.price = price;
			this.managed = managed;
		}
	}
	
	// define our products
	public static String kSkillPointsRespec = "com.dvidearts.earthandlegend.skillpointsrespec";
	public static String kGenderChange = "com.dvidearts.earthandlegend.genderchange";
	public static String kTiger = "com.dvidearts.earthandlegend.tiger";
	public static String kGolem = "com.dvidearts.earthandlegend.golem";
	public static String kFairy = "com.dvidearts.earthandlegend.fairy";
	public static String kWolf = "com.dvidearts.earthandlegend.wolf";
	public static String kRott = "com.dvidearts.earthandlegend.rott";
	public static String kPhoenix = "com.dvidearts.earthandlegend.phoenix";
	public static String kPetPack = "com.dvidearts.earthandlegend.petpack";
	public static String kHockeyMask = "com.dvidearts.earthandlegend.hockeymask";
	public static String kBatMask = "com.dvidearts.earthandlegend.batmask";
	public static String kSkull = "com.dvidearts.earthandlegend.skullmask";
	public static String k1000Gold = "com.dvidearts.earthandlegend.onethousandgold";
	public static String k10000Gold = "com.dvidearts.earthandlegend.tenthousandgold";
	public static String k30000Gold = "com.dvidearts.earthandlegend.thirtythousandgold";
	public static String k50000Gold = "com.dvidearts.earthandlegend.fiftythousandgold";
	public static String kWolfMask = "com.dvidearts.earthandlegend.wolfmask";
    public static String kSkeleton = "com.dvidearts.earthandlegend.skeleton";
	
	/**
	 * Serves as the lookup table for getProductById and sets the order in which onFetchProducts
	 * reports ids.
	 */
	public ProductDescriptor[] PRODUCTS = {
		new ProductDescriptor(kSkillPointsRespec, "Respec Orb", "desc", "$1.99", Managed.UNMANAGED),
		new ProductDescriptor(kGenderChange, "Gender Orb", "desc", "$1.99", Managed.UNMANAGED),
		new ProductDescriptor(kTiger, "Pet Tiger", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kGolem, "Pet Golem", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kFairy, "Pet Fairy", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kWolf, "Pet Wolf", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kRott, "Pet Rottwieler", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kPhoenix, "Pet Phoenix", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kPetPack, "Pet Pack", "desc", "$19.99", Managed.MANAGED),
		new ProductDescriptor(kHockeyMask, "Hockey Mask", "desc", "$2.99", Managed.MANAGED),
		new ProductDescriptor(kBatMask, "Bat Mask", "desc", "$2.99", Managed.MANAGED),
		new ProductDescriptor(kSkull, "Skull Mask", "desc", "$2.99", Managed.MANAGED),
		new ProductDescriptor(k1000Gold, "1000 Gold", "desc", "$2.99", Managed.UNMANAGED),
		new ProductDescriptor(k10000Gold, "10000 Gold", "desc", "$9.99", Managed.UNMANAGED),
		new ProductDescriptor(k30000Gold, "30000 Gold", "desc", "$24.99", Managed.UNMANAGED),
		new ProductDescriptor(k50000Gold, "50000 Gold", "desc", "$39.99", Managed.UNMANAGED),
		new ProductDescriptor(kSkeleton, "Skeleton Warrior", "desc", "$4.99", Managed.MANAGED),
		new ProductDescriptor(kWolfMask, "Wolf Mask", "desc", "$2.99", Managed.MANAGED)
	};

	/** 
	 * Lookup a product descriptor given its id.
	 * 
	 * @param productId The identifier of the product to locate.
	 * @return The product descriptor if found (null otherwise).
	 */
	public ProductDescriptor getProductById(String productId) {
		// Scans linearly and compares with equals; a null or unknown id matches nothing and
		// returns null, and if ids repeat, the first entry wins.
		for (int i = 0, numOfProducts = PRODUCTS.length; i < numOfProducts; i++) {
			if (PRODUCTS[i].productId.equals(productId)) {
				return PRODUCTS[i];
			}
		}
		return null;
	}
	
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * Logs, then forwards to onInAppRestore on the singleton, which builds a new helper before
     * querying.
     */
    public static void inAppRestore()
    {
        getInstance().log("restoring products ...");
        getInstance().onInAppRestore();
    }

    // Reports every owned product and consumes the unmanaged ones.
    // At the end, we call inAppRestoreCompleteCallback.
    IabHelper.QueryInventoryFinishedListener mRestoreProductsListener = new IabHelper.QueryInventoryFinishedListener()
	{
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            log("mRestoreProductsListener: query finished.");
            // Returns silently if destroy cleared the helper while the query was running.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
            	// Handle failure...
                log("Failed to query inventory: " + result);
            }
            else
            {
                // Only this branch reports completion; a failed query above ends with a log entry
                // and sends nothing to native code.
                log("mRestoreProductsListener: Query was successful.");

                List<String> lList = inventory.getAllOwnedSkus();
                for (int i=0; i<lList.size(); i++ )
                {
                    String lProductID = lList.get(i);
                    // Each owned SKU is reported to native code before any consumption, so the
                    // item is unlocked even if consuming it fails later.
                    purchaseProductCallback(lProductID);

                    ProductDescriptor pd = getInstance().getProductById(lProductID);
                    // An SKU missing from PRODUCTS gives null here and falls into the consumable
                    // branch, just like UNMANAGED entries.
                    if( pd != null && pd.managed != Managed.UNMANAGED ){
                    	log(lProductID + " is NOT consumable");
                    }else{
                        log(lProductID + " is consumable");
                    	// Consumption starts only when the inventory holds a Purchase for the SKU;
                    	// each one reports back through mConsumeFinishedListener.
                    	if (inventory.getPurchase(lProductID) != null) {
                    		log("Starting gconsumption of " + lProductID);
                    		mHelper.consumeAsync(inventory.getPurchase(lProductID), mConsumeFinishedListener);
                    	}
                    }
                    
                }
                // Runs once the loop has started all consumptions, without waiting for them, and
                // always passes true.
                onInAppRestoreComplete(true);
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            log("Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
                log("mHelper = null");
                // Any failure, including a helper disposed of during the flow, is reported with
                // FailedCode (689).
                sendConnectErrorCallback(FailedCode);
                return;
            }
            
            if (result.isFailure())
	    	{
                log("Error purchasing: " + result);

                sendConnectErrorCallback(FailedCode);
                return;
            }
            else
            {
                log("Purchase successful.");

                // A success that carries no Purchase object returns without any callback to native
                // code.
                if (purchase == null) 
				{
					log("purchase = null");
                    return;
                }

                String lProductID = purchase.getSku();
				// The item is reported to native code before consumption, so the unlock does not
				// depend on the consume result.
				log("Unlocking productId " + lProductID);

	            // Unlock this item! Directly.
				purchaseProductCallback(lProductID);

			    // Unmanaged items go on to consumption, whose listener sends -1 when done; managed
			    // items send -1 at once, so -1 ends each successful purchase flow.
			    if (getInstance().getProductById(lProductID).managed == Managed.UNMANAGED){
	                // Consume the item
					log("Starting consumption of " + lProductID);
		            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			    }
			    else
			    {
                    sendConnectErrorCallback(-1);
                }
            }
        }
    };

    // Called when consumption is complete
    // We're done.
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
        public void onConsumeFinished(Purchase purchase, IabResult result)
		{
            log("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
                log("mHelper = null");
                sendConnectErrorCallback(-1);
                return;
            }
            
            if (result.isSuccess()) log("Consumption successful of " + purchase.getSku());
            else log("Error while consuming: " + result);

            // Sent whatever the consume result; together with the disposed-helper branch above,
            // every consumption ends with -1 reaching native code.
            sendConnectErrorCallback(-1);
            log("End consumption flow.");
        }
    };

    public static void fetchProducts()
    {
        getInstance().log("fetching products ...");
        getInstance().onFetchProducts();
    }

    private void onFetchProducts()
    {
        log("onFetchProducts()");
		try {
	        // Each id is sent in table order with the placeholder "x" for title, description and
	        // price; the descriptors' own titles and prices are not sent.
	        for (int i = 0, numOfProducts = PRODUCTS.length; i < numOfProducts; i++) {
	            String lProductID = PRODUCTS[i].productId;
				fetchProductsCallback(lProductID, "x", "x", "x");
	        }	
	        // Native code receives a row of "nil" values as the end-of-list marker.
	        fetchProductsCallback("nil", "nil", "nil", "nil"); // flag the end of list with a nil
		} catch (Error e) {
			// Only java.lang.Error is caught, for example UnsatisfiedLinkError when a native
			// callback is not linked; exceptions propagate, and a caught error is reported as 781.
			log("onFetchProducts: ERROR: " + e.getMessage());
			sendConnectErrorCallback(781);
		}
    }
    
    public static void purchaseProduct(String productId) {
        getInstance().log("**************** purchaseProduct(" + productId + ")");
        getInstance().onPurchaseProduct(productId);
    }

	public void onPurchaseProduct(String productId) {
        log("*************** onPurchaseProduct: " + productId);
		if (getInstance().mHelper != null) getInstance().mHelper.flagEndAsync();
        // The cast requires init to have stored an Activity as the Context, and any other Context
        // throws ClassCastException; the outcome arrives in mPurchaseFinishedListener.
        getInstance().mHelper.launchPurchaseFlow((Activity)getInstance().getContext(), productId, RC_REQUEST, mPurchaseFinishedListener);
	}
	
	/**
	 * Error code sent to native code whenever a purchase fails or the helper is gone.
	 */
	private static final int FailedCode = 689;
	
	/**
	 * Lets Java code pass any error code on to native code, with a log entry first.
	 */
	public void onSendConnectError(int iError){
		log("onSendConnectError: " + iError);
		sendConnectErrorCallback(iError);
	}

	
	public void init(Context context)
	{
        log("init");
        log("Debug log messages are:" + (DEBUG_STORE ? "on" : "off"));
        log("context=" + context);
        // Must be stored before the helper below is built, because the helper receives
        // getInstance().getContext(); that is this context only when init runs on the singleton.
        this.context = context;

        // Create the helper, passing it our context and the public key to verify signatures with
        log("Creating IAB helper.");
        mHelper = new IabHelper(getInstance().getContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(DEBUG_STORE);

        // Start setting up in-app billing. This is asynchronous and the specified listener
        // will be called once setup completes.
        log("Starting setup.");
        // The setup result is only logged, so native code is never told whether billing became
        // available.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
            public void onIabSetupFinished(IabResult result)
			{
                log("Setup finished.");

                if (!result.isSuccess())
				{
                    // Oh noes, there was a problem.
                    log("Problem setting up in-app billing: " + result);
                }
                else if (mHelper != null)
                {
                	log("Setup successful. IAB is fully set up.");
                }
            }
        });
	}	

	
	/**
	 * This lifecycle hook and stop below only log.
	 */
	public void start() {
		log("start()");
	}
	
	public void stop() {
		log("stop()");
	}
	
    public void destroy()
    {
        log("destroy()");
        
        log("Destroying mHelper.");
        // After the helper is disposed and cleared, the listeners see null and return early; a new
        // helper is only created again by init or onInAppRestore.
        if (getInstance().mHelper != null)
        {
            getInstance().mHelper.dispose();
            getInstance().mHelper = null;
            log("mHelper destroy OK");
        }
    }    


	/**
	 * logging only if we have it on 
	 * @param msg
	 */
	public void log(String msg) {
		if (DEBUG_STORE) Log.d(TAG, "\n***** STORE: " + msg);
	}

	public Context getContext() {
		return context;
	}
	// Native callbacks
    public native void purchaseProductCallback(String productId);
    /**
     * These are declared native, so each one runs in a loaded native library; calling one before
     * that library is linked throws UnsatisfiedLinkError.
     */
    public native void inAppRestoreCompleteCallback(boolean newProducts);
    public native void fetchProductsCallback(String productId, String title, String description, String price);
    public native void sendConnectErrorCallback(int errCode);

    public void onInAppRestore()
	{
        log("onInAppRestore()");

        log("Creating IAB helper.");
        // Each restore replaces mHelper with a new helper and runs setup again, so the setup
        // callback below checks mHelper for null before using it.
        mHelper = new IabHelper(getInstance().getContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(DEBUG_STORE);

        log("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
            public void onIabSetupFinished(IabResult result)
			{
                log("Setup finished.");

                if (!result.isSuccess())
				{
                    // Oh noes, there was a problem.
                    log("Problem setting up in-app billing: " + result);
                }
                else if (mHelper == null) log("mHelper = null");
                else
                {
                	log("Setup successful. IAB is fully set up.");
                    // The inventory query starts only after a successful setup; a failed setup is
                    // logged, and native code gets no restore-complete callback.
                    mHelper.queryInventoryAsync(mRestoreProductsListener);
                }
            }
        });
    }
	
    public void onInAppRestoreComplete(boolean bVal)
    {
        log("onInAppRestoreComplete()");
        // The restore listener is the only caller in this class, and it always passes true.
        inAppRestoreCompleteCallback(bVal);
    }

}
