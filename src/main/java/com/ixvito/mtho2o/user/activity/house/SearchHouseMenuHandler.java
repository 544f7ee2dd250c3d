/*
 * Builds and updates the four drop-down filter menus of a house search screen on a MenuBar,
 * filling them from the option lists of the current City. refreshView stores the property type and
 * sale type, clears the bar and picks one layout. Live property for sale or rent gets area, price,
 * layout and a "more" menu. ProType002 and ProType003 get a sale/rent switch, area, price and
 * "more". Each menu item is a Map with a label, a data value and sometimes a submenu list. The
 * public update methods address menus by position and read the stored types, so they rely on
 * refreshView having run first.
 */
package com.ixvito.mtho2o.user.activity.house;

import android.content.Context;
import android.view.View;

import com.ixvito.mtho2o.fragment.extendmenu.MenuBar;
import com.ixvito.mtho2o.handheld.user.R;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.model.Area;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.Option;
import com.ixvito.mtho2o.model.SubArea;
import com.ixvito.mtho2o.model.estate.EstateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SearchHouseMenuHandler {
	private Context mContext;
	private MenuBar menuBar;//筛选菜单 
	/**
	 * City whose option lists fill the menus; refreshView replaces it before building.
	 */
	private City currentCity;
	
	
	private String locationLabel;//区域
	private String salePriceLabel;
	private String rentPriceLabel;
	private String layoutLabel;//户型
	private String buildAreaLabel;//建筑面积
	private String tagLabel;
	private String muchMoreLabel;//更多
	private String orderLabel ;
	private String unlimitTitle;//不限
	
	
	/**
	 * Set by refreshView (saleType also by updateSaleType) and read by the list builders to choose
	 * which City lists to use.
	 */
	private String propType;
	private String saleType;
	
	/**
	 * Resolves every menu title from string resources once; the Context is kept for the office and
	 * shop titles looked up later.
	 */
	public SearchHouseMenuHandler(MenuBar menuBar,Context context,City currentCidy){
		this.menuBar=menuBar;
		this.mContext=context;
		this.currentCity=currentCidy;

		locationLabel=mContext.getResources().getString(R.string.search_by_location_title);
		salePriceLabel=mContext.getResources().getString(R.string.search_by_sale_price_title);
		rentPriceLabel=mContext.getResources().getString(R.string.search_by_rent_price_title);
		layoutLabel=mContext.getResources().getString(R.string.search_by_layout_title);
		buildAreaLabel=mContext.getResources().getString(R.string.search_by_build_area_title);
		tagLabel=mContext.getResources().getString(R.string.search_by_tag_title);
		muchMoreLabel=mContext.getResources().getString(R.string.search_by_muchmore_title);
		orderLabel =mContext.getResources().getString(R.string.search_by_order_title);
		unlimitTitle=mContext.getResources().getString(R.string.unlimited_option_title);
		
	 
	}
	
	 
	/**
	 * Selects a price option in the price menu, whose slot depends on the layout: slot 1 for live
	 * property, slot 2 for ProType002 and ProType003, tested against the stored propType field.
	 * index is a position in the city's price options, and +1 skips the leading unlimited entry,
	 * so index 0 selects item 1.
	 */
	public void setPriceSelection(String propeType,String saleType,int index){
		if (CityLocal.getInstance().isLiveProperty(propType) && "S".equals(saleType)) {
			menuBar.setSelectedItem(1, index+1, 0,true);
		}
		if (CityLocal.getInstance().isLiveProperty(propType) && "R".equals(saleType)) {
			menuBar.setSelectedItem(1, index+1, 0,true);
		}
		
		if ("ProType002".equals(propType)) {
			menuBar.setSelectedItem(2, index+1, 0,true);
		}
		if ("ProType003".equals(propType)) {
			menuBar.setSelectedItem(2, index+1, 0,true);
		}
	}
	
	/**
	 * Finds the estate's district among the city's areas, testing the area id and then the name on
	 * each area in turn. Nothing is selected when the item is null, has neither value, or the city
	 * has no areas.
	 */
	public void updateLocationByEstateItem(String properType,EstateItem estateItem,City currentCity){
		if((estateItem==null || (StringUtils.isEmpty(estateItem.getCrmAreaId()) && StringUtils.isEmpty(estateItem.getAREA_NAME()))) ) return ;
		List<Area> areas=currentCity.getArea();
		if(areas==null || areas.size()==0) return ;
		int itemIndex=-1;
		for(int i=0;i<areas.size();i++){
			Area area=areas.get(i);
			if(estateItem.getCrmAreaId()!=null && estateItem.getCrmAreaId().equals(area.getAreaId())){
				// Shifted by one because position 0 of the area menu is the unlimited entry; a
				// match on the third area gives 3.
				itemIndex=i+1;
				break;
			}
			if(estateItem.getAREA_NAME()!=null&&estateItem.getAREA_NAME().equals(area.getAreaName())){
				itemIndex=i+1;
				break;
			}
		}
		// The area menu is slot 0 in the live property layout and slot 1 after the sale/rent
		// switch otherwise.
		if(itemIndex>-1){
			if(CityLocal.getInstance().isLiveProperty(propType))
				menuBar.setSelectedItem(0, itemIndex, 0,true);
			else
				menuBar.setSelectedItem(1, itemIndex, 0,true);
		}
	}
	
	
	/**
	 * Rebuilds slot 2 with the price list for the new sale type and resets it to its first item.
	 * It then rebuilds the "more" menu in slot 3, since its sort options come from the sale or
	 * rent sort keys.
	 */
	public void updateSaleType(String saleType){
		this.saleType=saleType;
		
 
		List<Map> priceItem=getPriceMenuItem();
		if("S".equals(saleType)){
			menuBar.updateMenuItem(2, salePriceLabel, priceItem,true);
		}else{ 
			menuBar.updateMenuItem(2, rentPriceLabel, priceItem,true);
		}
		menuBar.setSelectedItem(2, 0, 0);
 
		List<Map> muchMore  =new ArrayList<Map>(); 
		muchMore.add(getBuildAreaSubMenu()); 
		muchMore.add(getOrderSubMenu());
		menuBar.updateMenuItem(3, muchMoreLabel, muchMore,false);
		

		
		// One call per sub-menu of "more", highest position first and ending on 0, matching the
		// two sub-menus added above.
		menuBar.setSelectedItem(3, 1, 0); 
		menuBar.setSelectedItem(3, 0, 0); 
		
	}
	
	/**
	 * The fields are stored before the builders run because getPriceMenuItem, getBuildAreaSubMenu
	 * and getOrderSubMenu read propType, saleType and currentCity. When none of the four
	 * conditions below holds, no menu is added after reset.
	 */
	public void refreshView(String propType,String saleType,boolean isFromBuilding,City currentCity){
		this.propType=propType;
		this.saleType=saleType;
		menuBar.setVisibility(View.VISIBLE);
		menuBar.reset();
		this.currentCity=currentCity;
		if (CityLocal.getInstance().isLiveProperty(propType) && "S".equals(saleType)) {//二手房
			setSecondHouseMenu();
		}
		
		if (CityLocal.getInstance().isLiveProperty(propType) && "R".equals(saleType)) {//租房 
			setRentMenu();
		}
		
		if ("ProType002".equals(propType)) {//写字楼菜单
			setOfficeMenu();
		}
		if ("ProType003".equals(propType)) {//商铺菜单
			setShopMenu();
		}
		
	}
	
	/**
	 * Rent layout: slot 0 area, slot 1 price, slot 2 layout, slot 3 "more" with build area and
	 * sort order.
	 */
	private void setRentMenu(){
		addAreaMenu();
		menuBar.addMenuItem(rentPriceLabel, getPriceMenuItem(),false,true); 
		
		addLayoutMenu();
		List<Map> muchMore  =new ArrayList<Map>(); 
		muchMore.add(getBuildAreaSubMenu());
		muchMore.add(getOrderSubMenu());
		
		
		menuBar.addMenuItem(muchMoreLabel, muchMore,true,false);
		// Starts slots 1 and 2 on position 0, their unlimited entry.
		menuBar.setSelectedItem(1, 0, 0); 
		menuBar.setSelectedItem(2, 0, 0); 
		menuBar.setSelectedItem(3, 1, 0); 
		menuBar.setSelectedItem(3, 0, 0); 
	}
	
	/**
	 * 二手房菜单
	 */
	private void setSecondHouseMenu(){
		// Same layout as the rent menu, except that "more" also holds the tag list, so slot 3 gets
		// three selection calls, from position 2 down to 0.
		addAreaMenu();
		 
		menuBar.addMenuItem(salePriceLabel, getPriceMenuItem(),false,true);
		
		addLayoutMenu();
		List<Map> muchMore  =new ArrayList<Map>(); 
		muchMore.add(getBuildAreaSubMenu());
		muchMore.add(getOrderSubMenu());
		muchMore.add(getTagSubMenu());
		
		menuBar.addMenuItem(muchMoreLabel, muchMore,true,false);
		menuBar.setSelectedItem(1, 0, 0); 
		menuBar.setSelectedItem(2, 0, 0); 
		menuBar.setSelectedItem(3, 2, 0); 
		menuBar.setSelectedItem(3, 1, 0); 
		menuBar.setSelectedItem(3, 0, 0); 
	
	}
	/**
	 * 写字楼菜单
	 */
	private void setOfficeMenu(){
		// Slot 0 is a sale/rent switch whose items carry S or R as data. Its title and the last
		// argument, 0 or 1, follow the current saleType, so any value other than S shows the rent
		// entry.
		List<Map> items=new ArrayList<Map> ();
		String officeRentTitle=mContext.getResources().getString(R.string.search_house_office_type_rent);
		String officeSaleTitle=mContext.getResources().getString(R.string.search_house_office_type_sale);
		 
		Map saleItem=new HashMap(); 
			saleItem.put("label", officeSaleTitle); 
			saleItem.put("data", "S"); 
		items.add(saleItem);
		Map rentItem=new HashMap(); 
			rentItem.put("label", officeRentTitle); 
			rentItem.put("data", "R"); 
		items.add(rentItem);
		if("S".equals(saleType)){
			menuBar.addMenuItem(officeSaleTitle, items,false,true,0);
		}else{
			menuBar.addMenuItem(officeRentTitle, items,false,true,1);
		}
		addAreaMenu();
		
		// getPriceMenuItem picks the business sale or rent prices from saleType.
		menuBar.addMenuItem(salePriceLabel, getPriceMenuItem(),false,true);
		

		List<Map> muchMore  =new ArrayList<Map>(); 
		muchMore.add(getBuildAreaSubMenu());
		muchMore.add(getOrderSubMenu());
		menuBar.addMenuItem(muchMoreLabel, muchMore,true,false);
		// Slot 2 is the price menu in this layout.
		menuBar.setSelectedItem(2, 0, 0); 
		menuBar.setSelectedItem(3, 1, 0); 
		menuBar.setSelectedItem(3, 0, 0); 
	}
	
	
	/**
	 * 商铺菜单
	 */
	private void setShopMenu(){

		// Built the same way as the office menu, with shop titles on the sale/rent switch.
		List<Map> items=new ArrayList<Map> ();
		String rentTitle=mContext.getResources().getString(R.string.search_house_shop_type_rent);
		String saleTitle=mContext.getResources().getString(R.string.search_house_shop_type_sale);
		
		Map saleItem=new HashMap(); 
			saleItem.put("label", saleTitle); 
			saleItem.put("data", "S"); 
		items.add(saleItem);
		Map rentItem=new HashMap(); 
			rentItem.put("label", rentTitle); 
			rentItem.put("data", "R"); 
		items.add(rentItem);
		if("S".equals(saleType)){
			menuBar.addMenuItem(saleTitle, items,false,true,0);
		}else{
			menuBar.addMenuItem(rentTitle, items,false,true,1);
		}
		addAreaMenu();
		
		menuBar.addMenuItem(salePriceLabel, getPriceMenuItem(),false,true);
		
		List<Map> muchMore  =new ArrayList<Map>(); 
		muchMore.add(getBuildAreaSubMenu());
		muchMore.add(getOrderSubMenu());
		menuBar.addMenuItem(muchMoreLabel, muchMore,true,false);
		menuBar.setSelectedItem(2, 0, 0); 
		menuBar.setSelectedItem(3, 1, 0); 
		menuBar.setSelectedItem(3, 0, 0); 
		
	}
	/**
	 * 区域菜单
	 */
	private void addAreaMenu(){
		// Each area item carries the Area itself as data and always gets a submenu list, which
		// stays empty when the area has no sub-areas.
		List<Map> items=new ArrayList<Map> ();
		Map unlimitedItem=new HashMap();
		unlimitedItem.put("label", unlimitTitle); 
		unlimitedItem.put("data", "UNLIMITED_OPTION");
		items.add(unlimitedItem);
		 
		List<Area> areas=currentCity.getArea();
		for(int i=0;i<areas.size();i++){
			Map item=new HashMap();
			Area area= areas.get(i);
			item.put("label", area.getAreaName());
			item.put("data", area);
			 
			List<Map> subMenus=new ArrayList<Map>();
			item.put("submenu", subMenus);
			if(area.getSubArea()!=null && area.getSubArea().size()>0){ 
					// This unlimited sub-entry keeps the parent Area in subData, so choosing it
					// can stand for the whole district rather than one sub-area.
					Map unlimitedAreaItem=new HashMap(); 
					unlimitedAreaItem.put("label", unlimitTitle); 
					unlimitedAreaItem.put("data", "UNLIMITED_OPTION"); 
					unlimitedAreaItem.put("subData", area);
					subMenus.add(unlimitedAreaItem);
				
				for(int j=0;j<area.getSubArea().size();j++){
					Map subitem=new HashMap();
					SubArea subarea=area.getSubArea().get(j);
					subitem.put("label", subarea.getSubAreaName());
					subitem.put("data", subarea);
					subMenus.add(subitem);
				}
			}
			
			items.add(item);
		}
	 
		menuBar.addMenuItem(locationLabel, items,true,true);
	}

	/**
	 * Chooses one of four City price lists: sale or rent by saleType, where anything but S counts
	 * as rent, and live or business by propType. For example, saleType R with a live type reads
	 * getRpriceArea. The unlimited entry goes first, so option i ends up at position i+1.
	 */
	private List<Map>  getPriceMenuItem(){
		List<Option> priceOpion=null;
		if("S".equals(saleType)){
			if (CityLocal.getInstance().isLiveProperty(propType)) {
				priceOpion=currentCity.getSpriceArea();
			}else{
				priceOpion=currentCity.getBusinessSprice();
			} 
		}else{
			if (CityLocal.getInstance().isLiveProperty(propType)) {
				priceOpion=currentCity.getRpriceArea();
			}else{
				priceOpion=currentCity.getBusinessRprice();
			} 
		}
		
		
		List<Map> items=new ArrayList<Map> ();
		Map unlimitedItem=new HashMap();
		unlimitedItem.put("label", unlimitTitle); 
		unlimitedItem.put("data", "UNLIMITED_OPTION");
		items.add(unlimitedItem);
		for(int i=0;i<priceOpion.size();i++){
			Map item=new HashMap();
			Option option=priceOpion.get(i);
			item.put("label", option.getOption_DESC());
			item.put("data", option.getOption_VALUE());
			items.add(item);
		}
		
		return items;
	}
	/**
	 * 户型菜单
	 */
	private void addLayoutMenu(){
		// Layout options come from the city's getHuxing list, with no branch on sale type or
		// property type.
		List<Option> optionList=currentCity.getHuxing();
		List<Map> items=new ArrayList<Map> ();
		Map unlimitedItem=new HashMap();
		unlimitedItem.put("label", unlimitTitle); 
		unlimitedItem.put("data", "UNLIMITED_OPTION");
		items.add(unlimitedItem);
		for(int i=0;i<optionList.size();i++){
			Map item=new HashMap();
			Option option=optionList.get(i);
			item.put("label", option.getOption_DESC());
			item.put("data", option.getOption_VALUE());
			items.add(item);
		}
		menuBar.addMenuItem(layoutLabel, items,false,true); 
	}
	/**
	 * 建筑面积
	 */
	private Map getBuildAreaSubMenu(){
		// Build area sub-menu: unlimited first, then the city's live or business area ranges,
		// chosen by propType.
		Map mainItem=new HashMap();
		mainItem.put("label", buildAreaLabel); 
		List<Map> subMenus=new ArrayList<Map> ();
		mainItem.put("submenu", subMenus);
		{//不限
			Map unlimitedItem=new HashMap();
			unlimitedItem.put("label", unlimitTitle); 
			unlimitedItem.put("data", "UNLIMITED_OPTION");
			subMenus.add(unlimitedItem); 
		}
		
		
		
		List<Option> optionList=null;
		if (CityLocal.getInstance().isLiveProperty(propType)) {
			optionList=currentCity.getBuiltArea();
		}else{
			optionList=currentCity.getBusinessBuiltArea();
		}
		
		for(int i=0;i<optionList.size();i++){
			Map item=new HashMap();
			Option option=optionList.get(i);
			item.put("label", option.getOption_DESC());
			item.put("data", option.getOption_VALUE());
			subMenus.add(item);
		}
		return mainItem;
	}
	
	/**
	 * Sort sub-menu built from the city's sale or rent sort keys. Unlike the other lists it has no
	 * unlimited entry: a fixed default sort with data LastDatedesc comes first. When the city list
	 * is null the sub-menu stays empty, without even that default.
	 */
	private Map getOrderSubMenu(){
		Map mainItem=new HashMap();
		mainItem.put("label", orderLabel); 
		List<Map> subMenus=new ArrayList<Map> ();
		mainItem.put("submenu", subMenus);
	 
		List<Option> optionList=null;
		if("S".equals(saleType)){
			optionList=currentCity.getSaleSortKey();
		}else{
			optionList=currentCity.getRentSortKey();
		}
		if (optionList!=null) {
			{//默认排序
				Map unlimitedItem=new HashMap();
				unlimitedItem.put("label", "默认排序"); 
				unlimitedItem.put("data", "LastDatedesc");
				subMenus.add(unlimitedItem); 
			}
			for(int i=0;i<optionList.size();i++){
				Map item=new HashMap();
				Option option=optionList.get(i);
				item.put("label", option.getOption_DESC());
				item.put("data", option.getOption_VALUE());
				subMenus.add(item);
			}
		}
		
		return mainItem;
	}
	
	/**
	 * 特色标签
	 */
	private Map getTagSubMenu(){
		Map mainItem=new HashMap();
		mainItem.put("label", tagLabel); 
		List<Map> subMenus=new ArrayList<Map> ();
		mainItem.put("submenu", subMenus);
		{//不限
			Map unlimitedItem=new HashMap();
			unlimitedItem.put("label", unlimitTitle); 
			unlimitedItem.put("data", "UNLIMITED_OPTION");
			subMenus.add(unlimitedItem); 
		}
		 
		
		// Tag options come from the city alone, with no branch on sale or property type; only the
		// second-hand layout adds this sub-menu.
		List<Option> optionList= currentCity.getTag();
		for(int i=0;i<optionList.size();i++){
			Map item=new HashMap();
			Option option=optionList.get(i);
			item.put("label", option.getOption_DESC());
			item.put("data", option.getOption_VALUE());
			subMenus.add(item);
		}
		return mainItem;
	}
	
	
	

}
