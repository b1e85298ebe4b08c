/*
 * Describes one subscription option read from an XML element, with its store item id, description,
 * period type and display price. The price is cached in the "subscribe" preferences under the item
 * id plus "_Price". parse restores it from there, and setPrice updates both the field and that
 * cache.
 */
package syrono.reader.model;

import android.content.Context;
import android.content.SharedPreferences;

import syrono.reader.utility.FileLogger;

import org.xmlpull.v1.XmlPullParser;

public class Subscription {
	/**
	 * Constant order does not follow period length, so ordinals should not be compared as
	 * durations.
	 */
	public static enum SubscriptionType{
		YearSubscribe, MonthSubscribe,
		Unknown, QuarterSubscribe, HalfYearSubscribe
	}

	private SubscriptionType type;
	private String iapItem;
	private String description;
	private String price;
	
	public SubscriptionType getType() { return type; }
	public String getIapItem() { return iapItem; }
	public String getDescription() { return description; }
	public String getPrice(){ return price; }
	/**
	 * Unknown, or a type not yet parsed, gives an empty name.
	 */
	public String getPeriodName(){ 
		if(this.type == SubscriptionType.YearSubscribe) return "1 Year"; 
		if(this.type == SubscriptionType.MonthSubscribe) return "1 Month";
		if(this.type == SubscriptionType.QuarterSubscribe) return "3 Months";
		if(this.type == SubscriptionType.HalfYearSubscribe) return "6 Months";
		
		return "";
	}

	public void setPrice(String price){ 
		this.price = price; 
		
		SharedPreferences preferences = AppSettings.context.getSharedPreferences("subscribe", Context.MODE_PRIVATE);
		// commit writes synchronously, so the price is already stored when this returns.
		preferences.edit().putString(this.iapItem + "_Price", price).commit();
	}
	
	/**
	 * Only a missing type attribute fails. An unrecognised value such as "week" becomes Unknown
	 * and still returns true.
	 */
	public boolean parse(XmlPullParser xpp){
		this.iapItem = xpp.getAttributeValue(null, "IAPItem");
		this.description = xpp.getAttributeValue(null, "Description");
		
		String typeName  = xpp.getAttributeValue(null, "type");
		
		if(typeName == null){
			FileLogger.logObject(this, "fail to parse subscribe type");
			return false;
		}
		
		if(typeName.equals("year")) this.type = SubscriptionType.YearSubscribe;
		else if(typeName.equals("month")) this.type = SubscriptionType.MonthSubscribe;
		else if(typeName.equals("quarter")) this.type = SubscriptionType.QuarterSubscribe;
		else if(typeName.equals("half")) this.type = SubscriptionType.HalfYearSubscribe;
		else this.type = SubscriptionType.Unknown;
		
		SharedPreferences preferences = AppSettings.context.getSharedPreferences("subscribe", Context.MODE_PRIVATE);
		// With no stored price, the price is the empty string until setPrice is called.
		String price = preferences.getString(this.iapItem + "_Price", "");
		
		this.price = price;
		
		return true;
	}
}
