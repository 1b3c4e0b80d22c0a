/*
 * Gives each place category three drawable resource ids: a filter icon, a map pin and a detail
 * image. Screens can then look up all three images from one constant.
 */
package ie.velvinor.lx.model;

import aldalin.mobile.R;

public enum CategoryDrawableEnum {
	
	Culture (R.drawable.filter_cult, 	R.drawable.pin_cult, R.drawable.culture),
	Emergency (R.drawable.filter_emer, 	R.drawable.pin_emer, R.drawable.emergency),
	Food (R.drawable.filter_food, 	R.drawable.pin_food, R.drawable.food),
	Bar (R.drawable.filter_bar, 	R.drawable.pin_bar, R.drawable.bar),
	Shopping (R.drawable.filter_shop, 	R.drawable.pin_shop, R.drawable.shopping),
	Transport (R.drawable.filter_tran, 	R.drawable.pin_tran, R.drawable.transport),
	Sport (R.drawable.filter_spor, 	R.drawable.pin_spor, R.drawable.sport),
	/**
	 * The trailing comma before the semicolon is legal Java and adds no constant.
	 */
	Properties (R.drawable.filter_prop, 	R.drawable.pin_prop, R.drawable.property),;	
	
	
	public int filterDrawableId;
	public int pinDrawableId;
	public int detailDrawableId;
	
	private CategoryDrawableEnum(int filterDrawableId, int pinDrawableId, int detailDrawableId) {
		this.filterDrawableId = filterDrawableId;
		this.pinDrawableId = pinDrawableId;
		this.detailDrawableId = detailDrawableId;
		
	}
	
	/**
	 * No constant uses this constructor. If one did, all three ids would stay 0.
	 */
	private CategoryDrawableEnum(){
		
	}

}
