package syrono.reader.billing;

/** A store product as AppConfig.updateItem sees it: its id (the SKU) and its value (the localised price). */
public interface ProductEvent {
	String getId();
	String getValue();
}
