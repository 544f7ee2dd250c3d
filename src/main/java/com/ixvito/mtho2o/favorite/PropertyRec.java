package com.ixvito.mtho2o.favorite;

import java.io.Serializable;

import com.ixvito.mtho2o.model.user.M4MySavePropItem;

/**
 * A listing or new-home project as kept in the browse history and favourites and sent as a
 * property card in chat. A new home has no property type and the sale type "N"; a listing has
 * its property type and the sale type "S" or "R". price is the sale price (万) for "S", the rent
 * for "R", the average price for a new home.
 */
public class PropertyRec implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String userId;
	private String propId;
	private String propertyType;
	private String saleType;
	private String cityId;
	private String dicName;
	private String pic;
	private String price;
	private String builtArea;
	private String roomCount;
	private String districtName;

	/**
	 * A favourite from the server's list, for the given user.
	 */
	public static PropertyRec fromMySavePro(String userId, M4MySavePropItem item) {
		PropertyRec rec = new PropertyRec();
		rec.setUserId(userId);
		rec.setPropId(item.getObjId());
		rec.setCityId(item.getCityId());
		rec.setDicName(item.getDicName());
		rec.setPic(item.getPicPath());
		if ("1".equals(item.getPropType())) {
			rec.setSaleType("N");
			rec.setPrice(item.getSalePrice());
		} else {
			rec.setPropertyType(item.getPropertyType());
			rec.setSaleType(item.getSaleType());
			rec.setPrice("S".equals(item.getSaleType()) ? item.getSalePrice() : item.getRentPrice());
			rec.setBuiltArea(item.getBuiltArea());
			rec.setRoomCount(item.getRoomCount());
			rec.setDistrictName(item.getDistrictName());
		}
		return rec;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPropId() {
		return propId;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public String getSaleType() {
		return saleType;
	}

	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getDicName() {
		return dicName;
	}

	public void setDicName(String dicName) {
		this.dicName = dicName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getBuiltArea() {
		return builtArea;
	}

	public void setBuiltArea(String builtArea) {
		this.builtArea = builtArea;
	}

	public String getRoomCount() {
		return roomCount;
	}

	public void setRoomCount(String roomCount) {
		this.roomCount = roomCount;
	}

	public String getDistrictName() {
		return districtName;
	}

	public void setDistrictName(String districtName) {
		this.districtName = districtName;
	}
}
