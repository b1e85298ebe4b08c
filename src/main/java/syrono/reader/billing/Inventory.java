package syrono.reader.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Product details and purchases returned by a store query. */
public class Inventory {
	private Map<String, ProductDetails> products = new HashMap<String, ProductDetails>();
	private List<Purchase> purchases = new ArrayList<Purchase>();

	public Inventory() {
	}

	/** Returns null when the store reported no details for this SKU. */
	public ProductDetails getProductDetails(String sku) {
		return products.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
