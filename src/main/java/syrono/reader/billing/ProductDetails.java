package syrono.reader.billing;

/** Store details of one product: its SKU and localised price text. */
public class ProductDetails implements ProductEvent {
	private String sku;
	private String price;

	public ProductDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() { return sku; }

	@Override
	public String getId() { return sku; }

	@Override
	public String getValue() { return price; }
}
