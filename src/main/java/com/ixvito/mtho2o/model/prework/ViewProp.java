/*
 * Holds one viewing appointment with its object, agent, history and ratings. All of it is
 * read-only except witQue, whose setter makes it the one field that code holding the object can
 * change. witId is a boxed Long and may be null. witType is an int that reads 0 when absent, a
 * value outside the 1 and 2 in the class comment.
 */
package com.ixvito.mtho2o.model.prework;

import java.io.Serializable;
import java.util.List;

/**
 * A viewing appointment: witType 1 a new-home project, 2 a listing; witQue its stage "1".."8".
 */
public class ViewProp implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long witId;
	private int witType;
	/**
	 * The stage is a string, so any comparison of stages is by text. For the single digits "1" to
	 * "8", text order and numeric order agree.
	 */
	private String witQue;
	private String cityId;
	private String userId;
	private String objId;
	private String linkageId;
	private String linkageName;
	private String linkageAddress;
	private String linkagePrice;
	private String dicName;
	private String propertyType;
	private String saleType;
	private String price;
	private String builtArea;
	private String roomCount;
	private String districtName;
	private String zoneName;
	private String picPath;
	private String propStatus;
	private String remark;
	private String conBookDate;
	private String agentId;
	private String agentName;
	private String agentMobile;
	private String agentPic;
	/**
	 * Both lists are returned as the stored references and are null until filled. A caller must
	 * check them for null, and changes made through them show up in this object.
	 */
	private List<WitHistory> historyList;
	private List<WitSatisfact> satisfactList;

	public Long getWitId() {
		return witId;
	}

	public int getWitType() {
		return witType;
	}

	public String getWitQue() {
		return witQue;
	}

	public void setWitQue(String witQue) {
		this.witQue = witQue;
	}

	public String getCityId() {
		return cityId;
	}

	public String getUserId() {
		return userId;
	}

	public String getObjId() {
		return objId;
	}

	public String getLinkageId() {
		return linkageId;
	}

	public String getLinkageName() {
		return linkageName;
	}

	public String getLinkageAddress() {
		return linkageAddress;
	}

	public String getLinkagePrice() {
		return linkagePrice;
	}

	public String getDicName() {
		return dicName;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public String getSaleType() {
		return saleType;
	}

	public String getPrice() {
		return price;
	}

	public String getBuiltArea() {
		return builtArea;
	}

	public String getRoomCount() {
		return roomCount;
	}

	public String getDistrictName() {
		return districtName;
	}

	public String getZoneName() {
		return zoneName;
	}

	public String getPicPath() {
		return picPath;
	}

	public String getPropStatus() {
		return propStatus;
	}

	public String getRemark() {
		return remark;
	}

	public String getConBookDate() {
		return conBookDate;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getAgentMobile() {
		return agentMobile;
	}

	public String getAgentPic() {
		return agentPic;
	}

	public List<WitHistory> getHistoryList() {
		return historyList;
	}

	public List<WitSatisfact> getSatisfactList() {
		return satisfactList;
	}
}
