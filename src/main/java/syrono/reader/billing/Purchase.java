package syrono.reader.billing;

/** One purchase known to the store: item type ("inapp" or "subs"), SKU, purchase time in ms and state (0 = purchased). */
public class Purchase {
	private String itemType;
	private String sku;
	private long purchaseTime;
	private int purchaseState;

	public Purchase(String itemType, String sku, long purchaseTime, int purchaseState) {
		this.itemType = itemType;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
	}

	public String getItemType() { return itemType; }
	public String getSku() { return sku; }
	public long getPurchaseTime() { return purchaseTime; }
	public int getPurchaseState() { return purchaseState; }
}
