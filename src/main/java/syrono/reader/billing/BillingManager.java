/*
 * Singleton front end to in-app billing around a BillingHelper. initialize reads a public key from
 * the assets and starts helper setup; purchase, subscribe, handleActivityResult, queryInventory
 * and querySubscriptions reach the helper only after setup reports success. Outcomes go out as
 * numeric messages through MessageBroadcaster and as updates to AppConfig publications and
 * subscriptions. updateProducts refreshes product details on a background thread, while the
 * inventory queries mark owned items as purchased and pick the current subscription by working out
 * each purchase's coverage window from its purchase time and subscription type.
 */
package syrono.reader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import syrono.reader.model.AppConfig;
import syrono.reader.model.Publication;
import syrono.reader.model.Subscription;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

public class BillingManager {
	

	private static BillingManager instance;

	public static BillingManager getInstance() {
		if (instance != null)
			return instance;
		else {
			instance = new BillingManager();
			return instance;
		}
	}
	
	private BillingHelper billingHelper;
	/**
	 * Set only by the setup callback on success and never cleared in this class, not even by
	 * dispose; the public methods check it before touching billingHelper.
	 */
	private boolean setupDone;
	/**
	 * Keeps queryInventory from starting a second query while one is outstanding; its callback
	 * clears it.
	 */
	private boolean inventoryQuerying = false;
	private Context context;
	
	public void initialize (Context inContext) {
		// Releases any earlier helper, so a repeated call replaces it instead of adding a second
		// one.
		this.dispose();
		this.context = inContext;		
	
		// load the public key from assets
		String base64EncodedPublicKey="";
		try  {
			// The key text is read from the asset named google; if it cannot be opened or read,
			// initialize returns with no helper and setupDone keeps its old value.
			InputStream in = inContext.getAssets().open("google");  
			byte[] buffer = new byte[in.available()];  
			in.read(buffer);  
			in.close();  
			base64EncodedPublicKey = new String(buffer); 
		}
		catch (Exception e) {
			FileLogger.logObject(this, "fail to load public key");
			return;
		}
		
		// Create the helper with our context and the public key
		billingHelper = new BillingHelper(inContext, base64EncodedPublicKey);
	
		// Start setup.
		billingHelper.setDebugMode(true);
		// Setup finishes asynchronously; setupDone turns true only inside this callback, so calls
		// made before it fires take the not-ready branches.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				FileLogger.logObject(this, "Setup finished.");
	
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					FileLogger.logObject(this, "Problem setting up in-app billing: " + result);
					return;
				}
				setupDone = true;
			}
		});
	}
	
	public  void dispose() {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}
	
	public void updateProducts() {
		new Thread(new Runnable() {
		      @Override
		      public void run() {
		    	// One Inventory collects the details from both the inapp and the subs queries.
		    	Inventory inventory = new Inventory();
		    	FileLogger.logObject(BillingManager.this, "update products");
        	
		    	try  {
		    		// update inapp products
		    		List<String> skuList = new ArrayList<String> ();
		    		for (Publication publication : AppConfig.getInstance().getPublications()) {
		    			// Each publication's price string serves as its product ID and empty ones
		    			// are skipped; publications priced a, empty and b give a two-item query.
		    			if (publication.getPrice().length() > 0) {
		    				skuList.add(publication.getPrice());
		    			}
		    		}

		    		// Zero means success; any other response leaves the inapp products unchanged,
		    		// and the subscription pass still runs.
		    		int inappResponse = billingHelper.querySkuDetails("inapp", inventory, skuList);
		    		
		    		if (inappResponse == 0) {
			    		for (String productId : skuList) {
			    			ProductDetails product = inventory.getProductDetails(productId);
			    			// IDs for which the store returned no details are logged and skipped.
			    			if (product == null) {
			    				FileLogger.logObject(this, "Product not found " + productId);
			    				continue;
			    			}
			    			
			    			AppConfig.getInstance().updateItem(product);
			    		}
		    		}
		    		
		    		// update subscription products
		    		if (AppConfig.getInstance().hasSubscriptions()) {
		    			List<String> subSkuList = new ArrayList<String> ();
		    			for (Subscription subscription : AppConfig.getInstance().getSubscriptions()) {
		    				if (subscription.getIapItem().length() > 0) {
		    					subSkuList.add(subscription.getIapItem());
		    				}
			    		}

		    			int subsResponse = billingHelper.querySkuDetails("subs", inventory, subSkuList);
		    			FileLogger.logObject(BillingManager.this, "update subscription product");
		    			if (subsResponse == 0) {
				    		for (String productId : subSkuList) {
				    			ProductDetails product = inventory.getProductDetails(productId);
				    			if (product == null) {
				    				FileLogger.logObject(BillingManager.this, "Subscribe not found " + productId);
				    				continue;
				    			}
				    			FileLogger.logObject(BillingManager.this, "update subscription product: " + product.getSku());
				    			AppConfig.getInstance().updateItem(product);
				    		}
			    		}
		    			
		    		}
		    	
		    	} catch (Exception e) {
		    		// Any exception, including one from a null billingHelper before initialize has
		    		// finished, ends the whole update and is only printed.
		    		e.printStackTrace();
		    	}
		    	
		      }
		    }).start();
	}
	
	public void subscribe (final Subscription subscription, Activity activity) {
		// Before setup succeeds, the same failure message that a failed flow sends below is sent
		// at once with the subscription.
		if (!this.setupDone) {
			MessageBroadcaster.getInstance().sendWithObject(1011, subscription);
			return;
		}
	    BillingHelper.PurchaseFinishedListener completeListener = new BillingHelper.PurchaseFinishedListener() {
	    	@Override
	    	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
	    		FileLogger.logObject(this, "subscribe finished");
	    		// Response 7 is handled like success; subscriptions are then re-queried
	    		// asynchronously and the success message is sent without waiting for that query.
	    		if (result.getResponse() == 7 || result.isSuccess()) {// succeed
	    			FileLogger.logObject(this, "subscribe success");
	    			querySubscriptions();
	    			MessageBroadcaster.getInstance().sendWithObject(1012, subscription);
	    		} else if (result.isFailure()) {
	    		// handle error
	    			FileLogger.logObject(this, "Error subscribe: " + result);
	    			MessageBroadcaster.getInstance().sendWithObject(1011, subscription);
	    		}
	    	}
	    };
	    billingHelper.launchSubscriptionFlow(activity, subscription.getIapItem(), 30001, completeListener);
	}
	
	public void purchase (final Publication publication, Activity activity) {
		if (!this.setupDone) {
			MessageBroadcaster.getInstance().sendWithObject(1006, publication);
			return;
		}
	    BillingHelper.PurchaseFinishedListener completeListener = new BillingHelper.PurchaseFinishedListener() {
	    	@Override
	    	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
	    		FileLogger.logObject(this, "purchase finished");
	    		if (result.getResponse() == 7 || result.isSuccess()) {// succeed
	    			FileLogger.logObject(this, "purchase success");
	    			// Marks the publication as owned in memory before broadcasting; nothing is
	    			// stored here.
	    			publication.setPurchased(true);
	    			MessageBroadcaster.getInstance().sendWithObject(1005, publication);
	    		} else if (result.isFailure()) {
	    		// handle error
	    			FileLogger.logObject(this, "Error purchasing: " + result);
	    			MessageBroadcaster.getInstance().sendWithObject(1006, publication);
	    		}
	    	}
	    };
	    billingHelper.launchPurchaseFlow(activity, publication.getPrice(), 30001, completeListener);
	}
	
	/**
	 * Returns false before setup, so the caller can tell the result was not handled by billing.
	 */
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data) {
		if (!this.setupDone)
			return false;
		
		
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void queryInventory() {
		// The busy flag is set only after the setup check, so a call made before setup never
		// leaves it set.
		if (inventoryQuerying )
			return;
		
		if (!this.setupDone) {
			MessageBroadcaster.getInstance().sendWithObject(1009, null);
			return;
		}
		
		inventoryQuerying = true;
		billingHelper.queryInventoryAsync (new BillingHelper.InventoryListener(){
			@Override
			public void onQueryInventoryFinished(BillingResult result,Inventory inventory) {
				// Cleared first, so the failure return below still allows the next query.
				inventoryQuerying = false;
				FileLogger.logObject(this, "Query inventory finished.");

				if (result.isFailure()) {
					FileLogger.logObject(this, "Fail to query inventory: " + result);
					MessageBroadcaster.getInstance().sendWithObject(1009, null);
					return;
				}

				FileLogger.logObject(this, "Query inventory was successful.");

				for (Purchase purchase : inventory.getAllPurchases()) {
					FileLogger.logObject(this, "item " + purchase.getItemType() + " " + purchase.getSku() + " " + purchase.getPurchaseTime() + " " + purchase.getPurchaseState());
					// Only inapp purchases with state zero are applied here; subscription
					// purchases are left to querySubscriptions, called at the end.
					if(purchase.getItemType().equals("inapp") && purchase.getPurchaseState() == 0) {
						Publication publication = AppConfig.getInstance().findPublicationById(purchase.getSku());
						if (publication != null) {
							publication.setPurchased(true);
							MessageBroadcaster.getInstance().sendWithObject(1005, publication);
					    }
					}
				}
				
 				// Sent once all inapp purchases are applied, before the separate subscription
 				// query starts.
 				MessageBroadcaster.getInstance().sendWithObject(1008, null);
				
				querySubscriptions();
			}
		});
	}
	
	/**
	 * A publication is covered when its publish date falls between the purchase time and that time
	 * plus the subscription's months, both ends inclusive; a quarter subscription bought 10 Jan
	 * covers issues dated 10 Jan through 10 Apr. An unknown SKU gives false.
	 */
	private boolean isPurchaseValidFor(Publication publication, Purchase purchase) {
		Subscription subscription = AppConfig.getInstance().findSubscriptionById(purchase.getSku());
		if (subscription == null)
			return false;

		Calendar calendar = Calendar.getInstance();
		// Months are added with Calendar, so one month added to 31 Jan lands on the last day of
		// February.
		calendar.setTime(new Date (purchase.getPurchaseTime()));
		if (subscription.getType() == Subscription.SubscriptionType.MonthSubscribe)
			calendar.add(Calendar.MONTH, 1);
		else
			calendar.add(Calendar.MONTH, longerPeriodMonths(subscription));
		Date endDate = calendar.getTime();

		return (publication.getPublishDate().compareTo(new Date (purchase.getPurchaseTime())) >= 0
				&& publication.getPublishDate().compareTo(endDate) <= 0);
	}
	
	/**
	 * Same window end as isPurchaseValidFor; returns null when the SKU matches no configured
	 * subscription.
	 */
	private Date getSubscriptionExpiry (Purchase purchase) {
		Subscription subscription = AppConfig.getInstance().findSubscriptionById(purchase.getSku());
		if (subscription == null)
			return null;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date (purchase.getPurchaseTime()));
		if (subscription.getType() == Subscription.SubscriptionType.MonthSubscribe)
			calendar.add(Calendar.MONTH, 1);
		else
			calendar.add(Calendar.MONTH, longerPeriodMonths(subscription));
		Date endDate = calendar.getTime();
		FileLogger.logObject(this, endDate.toString());
		return endDate;
	}
	
	/**
	 * Same window test as isPurchaseValidFor, applied to a given instant instead of a publish
	 * date.
	 */
	private boolean isPurchaseValidAt (Date expiedAt, Purchase purchase) {
		Subscription subscription = AppConfig.getInstance().findSubscriptionById(purchase.getSku());
		if (subscription == null)
			return false;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date (purchase.getPurchaseTime()));
		if (subscription.getType() == Subscription.SubscriptionType.MonthSubscribe)
			calendar.add(Calendar.MONTH, 1);
		else
			calendar.add(Calendar.MONTH, longerPeriodMonths(subscription));
		Date endDate = calendar.getTime();

		return (expiedAt.compareTo(new Date (purchase.getPurchaseTime())) >= 0
				&& expiedAt.compareTo(endDate) <= 0);
	}

	/** Months that a quarter, half-year or year subscription runs. */
	private static int longerPeriodMonths(Subscription subscription) {
		// Every type other than quarter or half-year yields 12; callers handle the month type
		// before calling.
		if (subscription.getType() == Subscription.SubscriptionType.QuarterSubscribe)
			return 3;
		if (subscription.getType() == Subscription.SubscriptionType.HalfYearSubscribe)
			return 6;
		return 12;
	}
	
	public void querySubscriptions() {
		if (!this.setupDone)
			return;
	    try {
			// Reuses the inventory query but looks only at subs purchases with state zero.
			billingHelper.queryInventoryAsync (new BillingHelper.InventoryListener(){
				@Override
				public void onQueryInventoryFinished(BillingResult result,Inventory inventory) {
					FileLogger.logObject(this, "Query subscribe finished.");
					if (result.isFailure()) {
						FileLogger.logObject(this, "Fail to query subscribe: " + result);
					}
					else {
						FileLogger.logObject(this, "Query subscribe was successful.");
						// Both values are cleared before the scan, so they stay null when no
						// purchase's window contains the current time.
						AppConfig.getInstance().setLastUpdated(null);
						AppConfig.getInstance().setCurrentSubscription(null);
						Date nowDate = new Date();
		
						// update the purchases
						Purchase lastPurchase = null;
						for (Purchase purchase : inventory.getAllPurchases()) {
							if (purchase.getItemType().equals("subs") && purchase.getPurchaseState() == 0) {
								
								FileLogger.logObject(this, "item " + purchase.getItemType() + " " + purchase.getSku() + " " + purchase.getPurchaseTime() + " " + purchase.getPurchaseState());
				
								if (lastPurchase == null || !lastPurchase.getSku().equals(purchase.getSku())) {
									Publication publication = AppConfig.getInstance().findPublicationByDate(new Date(purchase.getPurchaseTime()));
									if (publication != null) {
										publication.setPurchased(true);
										MessageBroadcaster.getInstance().sendWithObject(1005, publication);
								    }
								}
								// Every publication whose publish date falls in this purchase's
								// window is marked as well, so one subscription can unlock several
								// issues and one issue can be announced more than once.
								for (Publication publication : AppConfig.getInstance().getPublications()) {
									if (isPurchaseValidFor(publication, purchase)) {
										publication.setPurchased(true);
										MessageBroadcaster.getInstance().sendWithObject(1005, publication);
									}
								}
								// The first purchase, in inventory order, whose window contains
								// now becomes the current subscription; its expiry goes into
								// lastUpdated, and later valid purchases fail the null check.
								if (AppConfig.getInstance().getCurrentSubscription() == null
										&& isPurchaseValidAt(nowDate, purchase)) {
									FileLogger.logObject(this, "current subscribe: " + purchase.getSku() + " " + purchase.getPurchaseTime());
									AppConfig.getInstance().setLastUpdated(getSubscriptionExpiry(purchase));
									AppConfig.getInstance().setCurrentSubscription(AppConfig.getInstance().findSubscriptionById(purchase.getSku()));
									MessageBroadcaster.getInstance().sendWithObject(1027, null);
								}
							}
						}
					}
				}
				
				
			});
	    }catch (Exception e) {
	    	
	    }

	}
}
