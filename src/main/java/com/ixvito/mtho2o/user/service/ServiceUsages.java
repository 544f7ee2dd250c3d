/*
 * Wraps each server endpoint in a static method that builds a parameter map, picks GET or POST,
 * and passes the map to ServiceClient with a response handler holding the caller's tag, the type
 * to parse the reply into, and the callback. Most methods start from makeDefaultParameters, which
 * reads the current city and user from the CityLocal and UserLocal singletons at the moment of the
 * call. Call-specific entries are put after the defaults and replace any default with the same
 * key. uploadImage and aWaveResend build their maps from scratch, so they carry none of the
 * defaults.
 */
package com.ixvito.mtho2o.user.service;

import android.content.Context;

import com.eagletsoft.mobi.common.http.service.JsonResponseHandler;
import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.eagletsoft.mobi.common.local.AppVersionLocal;
import com.eagletsoft.mobi.common.model.Ignore;
import com.eagletsoft.mobi.common.service.IServiceCallback;
import com.eagletsoft.mobi.common.service.ServiceResult;
import com.eagletsoft.mobi.common.service.ServiceResponseHandler;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.ixvito.mtho2o.connection.chat.PicUploadResonseHandler;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.AppVersion;
import com.ixvito.mtho2o.model.City;
import com.ixvito.mtho2o.model.LoanConfig;
import com.ixvito.mtho2o.model.M4CheckCoupon;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.WebViewItem;
import com.ixvito.mtho2o.model.agent.AgentNamecard;
import com.ixvito.mtho2o.model.city.CityItem;
import com.ixvito.mtho2o.model.code.Input4GetCode;
import com.ixvito.mtho2o.model.code.Input4VerifyCode;
import com.ixvito.mtho2o.model.crmprop.Input4GetCrmPropNum;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropDetail;
import com.ixvito.mtho2o.model.crmprop.M4GetCrmPropNum;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.PropPrice;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.daikan.DaikanAgent;
import com.ixvito.mtho2o.model.didi.VoteBasic;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.model.entrust.Input4ChangeSaleType;
import com.ixvito.mtho2o.model.entrust.Input4DeletePic;
import com.ixvito.mtho2o.model.entrust.Input4GetPicList;
import com.ixvito.mtho2o.model.entrust.Input4StopEntrust;
import com.ixvito.mtho2o.model.entrust.Intput4RateOurService;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.model.entrust.M4GetPicList;
import com.ixvito.mtho2o.model.entrust.M4ListEntrustInfos;
import com.ixvito.mtho2o.model.estate.In4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.estate.Input4GetNearEstate;
import com.ixvito.mtho2o.model.estate.Input4QueryEstate;
import com.ixvito.mtho2o.model.estate.Input4SearchEstateMap;
import com.ixvito.mtho2o.model.estate.M4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.estate.M4GetNearEstate;
import com.ixvito.mtho2o.model.estate.M4QueryEstate;
import com.ixvito.mtho2o.model.estate.M4SearchEstateMap;
import com.ixvito.mtho2o.model.favobj.Input4FavObj;
import com.ixvito.mtho2o.model.favobj.M4IsFavObj;
import com.ixvito.mtho2o.model.linkage.LinkageDetail;
import com.ixvito.mtho2o.model.linkage.LinkageList;
import com.ixvito.mtho2o.model.prework.M4ListMyViewProp;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.model.user.In4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.Input4ListMySaveProp;
import com.ixvito.mtho2o.model.user.Input4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.Input4UpdatePassword;
import com.ixvito.mtho2o.model.user.Input4UpdateUserInfo;
import com.ixvito.mtho2o.model.user.Input4UserRegister;
import com.ixvito.mtho2o.model.user.M4GetOtoUserInfo;
import com.ixvito.mtho2o.model.user.M4GetOtoUserPoints;
import com.ixvito.mtho2o.model.user.M4MySaveProp;
import com.ixvito.mtho2o.model.user.M4OwnInvitedUsers;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;
import com.ixvito.mtho2o.model.vote.Input4RenewViewItem;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ServiceUsages {
	/**
	 * Sent as "appType" by makeDefaultParameters on every request that starts from the defaults.
	 * It is never reassigned anywhere in this class.
	 */
	private static String appType = "OTOAOS";
	
	/**
	 * Returns a new map on every call, so callers can add or overwrite keys without affecting
	 * other requests. "cityId" is present only when CityLocal has a current value, and "userId"
	 * and "token" only when UserLocal has a current user. With no stored user, the map holds just
	 * appType, deviceCode and possibly cityId.
	 */
	public static HashMap<String, Object> makeDefaultParameters() {
		HashMap<String, Object> parameters = new HashMap<>();
		
		parameters.put("appType", appType);
		
		if (CityLocal.getInstance().getCurrent() != null) {
			// Stores whatever CityLocal.getCurrent() returns under "cityId", not an id taken from
			// it. uploadImage, by contrast, reads getCurrentCity().getCityId().
			parameters.put("cityId", CityLocal.getInstance().getCurrent());
		}
		if (UserLocal.getInstance().getCurrent() != null) {
			parameters.put("userId", UserLocal.getInstance().getCurrent().getUserId());
			parameters.put("token", UserLocal.getInstance().getCurrent().getAccessToken());
		}
		// deviceCode is first set to the push user id, which may still be null or empty here.
		parameters.put("deviceCode", UserLocal.getInstance().getPushUserId());
		// 推送ID为空时使用默认的device code
		if (StringUtils.isEmpty(UserLocal.getInstance().getPushUserId())) {
			// Overwrites the entry just put, so a null or empty push id is never sent as
			// deviceCode. The two-argument-plus-device login can replace it once more with its own
			// non-empty value.
			parameters.put("deviceCode", "123456");
		}
		
		return parameters;
	}
	
	/**
	 * 版本查询
	 */
	public static RequestHandle getAppVersion(String tag, IServiceCallback callback) {
		// Sends a GET with only the default parameters and parses the reply into an AppVersion.
		HashMap<String, Object> paramters = makeDefaultParameters();

		return ServiceClient.get("v1/info/checkUpdate.api",
				paramters,
				new JsonResponseHandler(tag, AppVersion.class, callback));
	}
	
	/**
	 * Same shape as getAppVersion: defaults only, sent by GET, parsed into LoanConfig.
	 */
	public static RequestHandle getLoanConfig(String tag, IServiceCallback callback) {
		HashMap<String, Object> paramters = makeDefaultParameters();
		
		return ServiceClient.get("v1/info/getLoanConfig.api",
				paramters, 
				new JsonResponseHandler(tag, LoanConfig.class, callback));
	}
	
	public static RequestHandle getCityList(String tag, IServiceCallback callback) {
		HashMap<String, Object> paramters = makeDefaultParameters();
		
		// A generic type such as List<CityItem> has no class literal because of erasure. Gson's
		// TypeToken captures it through an anonymous subclass, which is why the handler here takes
		// a Type instead of a Class.
		Type type = new TypeToken<List<CityItem>>() {}.getType();
		
		return ServiceClient.get("v1/info/getCityList.api", 
				paramters, 
				new JsonResponseHandler(tag, type, callback));
	}
	
	public static RequestHandle getWebViewList(String tag, IServiceCallback callback) {
		HashMap<String, Object> paramters = makeDefaultParameters();
		
		// Same TypeToken pattern, with WebViewItem as the element type.
		Type type = new TypeToken<List<WebViewItem>>() {}.getType();
		
		return ServiceClient.get("v1/info/getWebView.api", 
				paramters, 
				new JsonResponseHandler(tag, type, callback));
	}
	
	public static RequestHandle getCityInfo(String tag, String cityId, IServiceCallback callback) {
		HashMap<String, Object> paramters = makeDefaultParameters();

		// Always replaces the current-city default with the argument. A null argument therefore
		// stores a null value under "cityId" instead of keeping the default.
		paramters.put("cityId", cityId);
		
		return ServiceClient.get("v1/info/getCityDetail.api", 
				paramters, 
				new JsonResponseHandler(tag, City.class, callback));
	}

	public static RequestHandle listCrmProp(Context context, IServiceCallback callback, QueryCRMParameters paramters, String cityId, String tag) {
		HashMap<String, Object> pa = makeDefaultParameters();
		// putAll runs after the defaults, so any key returned by getParamters replaces a default
		// of the same name. For example, a "cityId" in the query wins over the current city.
		pa.putAll(paramters.getParamters());
		// A non-empty cityId argument then wins over both. A null or empty one leaves whichever
		// value was already in the map.
		if (!StringUtils.isEmpty(cityId)) {
			pa.put("cityId", cityId);
		}
		return ServiceClient.post("v1/crmprop/listCrmProp.api",
				pa,
				new JsonResponseHandler(tag, M4ListCrmProp.class, callback));
	}

	public static RequestHandle getCrmPropDetail(String tag, IServiceCallback callback, String propertyId, String saleType, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
	    parameters.put("propertyId", propertyId);
		parameters.put("saleType", saleType);
		// Unlike the conditional cityId handling used elsewhere, this put always runs. A null
		// cityId replaces the default instead of falling back to it.
		parameters.put("cityId", cityId);
		
		return ServiceClient.post("v1/crmprop/getCrmPropDetail.api", 
				parameters, 
				new JsonResponseHandler(tag, M4GetCrmPropDetail.class, callback));
	}
	
	

	public static RequestHandle login(String tag, IServiceCallback callback, String account, String password, String deviceCode) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.put("account", account);
		// The password goes out under the key "psw".
		parameters.put("psw", password);
		// "version" is whatever AppVersionLocal currently holds. Both login overloads send it.
		parameters.put("version", AppVersionLocal.getInstance().getCurrent());
		// An empty device code keeps the default one (the push id, else the fixed code).
		if (!StringUtils.isEmpty(deviceCode)) {
			parameters.put("deviceCode", deviceCode);
		}
		
		return ServiceClient.post("v1/user/userLogin.api", 
				parameters, 
				new JsonResponseHandler(tag, User.class, callback));
	}
	
	/**
	 * Overload without credentials. It sends only the defaults plus "version", so the request
	 * identifies a user only through the userId and token that makeDefaultParameters adds when
	 * UserLocal already holds a current user.
	 */
	public static RequestHandle login(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.put("version", AppVersionLocal.getInstance().getCurrent());
		
		return ServiceClient.post("v1/user/userLogin.api", 
				parameters, 
				new JsonResponseHandler(tag, User.class, callback));
	}
	
	public static RequestHandle getLinkageList(String tag, IServiceCallback callback, int page, int pagesize) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// page and pagesize are boxed into the map as given. No range check is made here.
		parameters.put("page", page);
		parameters.put("pagesize", pagesize);
		
		return ServiceClient.get("v1/linkage/linkageList.api", 
				parameters, 
				new JsonResponseHandler(tag, LinkageList.class, callback));
	}
	
	public static RequestHandle getLinkageDetail(String tag, IServiceCallback callback, String linkageId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// linkageId is put unconditionally, while cityId is added only when non-empty.
		parameters.put("linkageId", linkageId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.get("v1/linkage/linkageDetail.api", 
				parameters, 
				new JsonResponseHandler(tag, LinkageDetail.class, callback));
	}
	
	/**
	 * Sent by GET, while unfavorite uses POST. saleType is always put here, even when null or
	 * empty.
	 */
	public static RequestHandle favorite(String tag, IServiceCallback callback, String objId, String type, String saleType, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.put("objId", objId);
		parameters.put("type", type);
		parameters.put("saleType", saleType);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.get("v1/favObj/favObj.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle unfavorite(String tag, IServiceCallback callback, String objId, String type, String saleType, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.put("objId", objId);
		parameters.put("type", type);
		
		// Here saleType is optional: an empty value leaves the key out of the map entirely instead
		// of sending it.
		if (!StringUtils.isEmpty(saleType)) {
			parameters.put("saleType", saleType);
		}
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/favObj/cancelFavObj.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle queryEstate(String tag, IServiceCallback callback, Input4QueryEstate paramters, String cityId) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Keys from toParameters replace defaults of the same name. A non-empty cityId argument
		// then overrides both.
		basePa.putAll(paramters.toParameters());
		
		if (!StringUtils.isEmpty(cityId))
			basePa.put("cityId", cityId);
		
		return ServiceClient.post("v1/estate/queryEstate.api", 
				basePa, 
				new JsonResponseHandler(tag, M4QueryEstate.class, callback));
	}
	
	public static RequestHandle getCode(String tag, IServiceCallback callback, Input4GetCode paramters) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Fields of the input replace any default with the same key. No cityId argument is taken,
		// so the city comes from the defaults or from the input map.
		basePa.putAll(paramters.toParameters());
		
		return ServiceClient.post("v1/user/getCode.api",
				basePa, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle verifyCode(String tag, IServiceCallback callback, Input4VerifyCode paramters) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Same build as getCode, only the endpoint differs. Both parse the reply as Ignore.
		basePa.putAll(paramters.toParameters());
		
		return ServiceClient.post("v1/user/verifyCode.api",
				basePa, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle registerUser(String tag, IServiceCallback callback, Input4UserRegister paramters) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		basePa.putAll(paramters.toParameters());
		// Put after putAll, so "appReg" is "1" even if the input map carried a different value.
		basePa.put("appReg", "1");
		
		return ServiceClient.post("v1/user/registerUser.api",
				basePa, 
				new JsonResponseHandler(tag, User.class, callback));
	}
	
	public static RequestHandle getOtoUserInfo(String tag, IServiceCallback callback, In4GetOtoUserInfo paramters) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Sent by GET, with the input's fields merged over the defaults.
		basePa.putAll(paramters.toParameters());
		
		return ServiceClient.get("v1/user/getOtoUserInfo.api",
				basePa, 
				new JsonResponseHandler(tag, M4GetOtoUserInfo.class, callback));
	}
	
	public static RequestHandle addOtoSaleEntrust(String tag, IServiceCallback callback, In4AddOtoSaleEntrust parameter) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Sale and rent entrusts take the same input type and build identical maps. Only the
		// endpoint differs.
		basePa.putAll(parameter.toParameters());
		
		return ServiceClient.post("v1/entrust/addOtoSaleEntrust.api",
				basePa,
				new JsonResponseHandler(tag, M4AddOtoSaleEntrust.class, callback));
	}
	
	public static RequestHandle addOtoRentEntrust(String tag, IServiceCallback callback, In4AddOtoSaleEntrust parameter) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		// Same as addOtoSaleEntrust apart from the endpoint.
		basePa.putAll(parameter.toParameters());
		
		return ServiceClient.post("v1/entrust/addOtoRentEntrust.api",
				basePa, 
				new JsonResponseHandler(tag, M4AddOtoSaleEntrust.class, callback));
	}
	
	public static RequestHandle updatePassword(String tag, IServiceCallback callback, Input4UpdatePassword parameters) {
		Map<String, Object> basePa = ServiceUsages.makeDefaultParameters();
		basePa.putAll(parameters.toParameters());
		
		// ServiceResponseHandler is given no target type, unlike the JsonResponseHandler calls
		// around it.
		return ServiceClient.post("v1/user/updatePassword.api",
				basePa,
				new ServiceResponseHandler(tag, callback));
	}
	
	public static RequestHandle getNearEstate(String tag, IServiceCallback callback, Input4GetNearEstate input, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.putAll(input.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		// The reply is a list, so its element type M4GetNearEstate is captured with TypeToken.
		Type type = new TypeToken<List<M4GetNearEstate>>() {}.getType();
		
		return ServiceClient.post("v1/estate/getNearEstate.api", 
				parameters, 
				new JsonResponseHandler(tag, type, callback));
	}
	
	public static RequestHandle putFeedback(String tag, String remark, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The remark text is sent as given, alongside the defaults. The reply goes through
		// ServiceResponseHandler with no target type.
		parameters.put("remark", remark);
		
		return ServiceClient.post("v1/chat/feedback.api", 
				parameters, 
				new ServiceResponseHandler(tag, callback));
	}
	
	public static RequestHandle checkCoupon(String tag, IServiceCallback callback, String code) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The code argument is sent under the key "couponNum".
		parameters.put("couponNum", code);
		
		return ServiceClient.get("v1/user/checkCoupon.api",
				parameters, 
				new JsonResponseHandler(tag, M4CheckCoupon.class, callback));
	}
	
	public static RequestHandle getAgentNamecard(String tag, IServiceCallback callback, String userId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Replaces the default "userId" (the stored current user's id) with the argument. "token"
		// still comes from the stored user.
		parameters.put("userId", userId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.get("v1/agent/namecard.api", 
				parameters, 
				new JsonResponseHandler(tag, AgentNamecard.class, callback));
	}
	
	public static RequestHandle getDaikanAgents(String tag, IServiceCallback callback, String type, String objId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.put("type", type);
		parameters.put("objId", objId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		// Named typeC because the String parameter already uses the name type.
		Type typeC = new TypeToken<List<DaikanAgent>>() {}.getType();
		
		return ServiceClient.get("v1/daikan/agents.api", 
				parameters,
				new JsonResponseHandler(tag, typeC, callback));
	}
	
	public static RequestHandle getEntrustList(String tag, IServiceCallback callback, int page, int pagesize) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Paging values are passed through unchanged, as in getLinkageList.
		parameters.put("page", page);
		parameters.put("pagesize", pagesize);
		
		return ServiceClient.get("v1/entrust/listEntrustInfos.api", 
				parameters, 
				new JsonResponseHandler(tag, M4ListEntrustInfos.class, callback));
	}
	
	public static RequestHandle confViewHouse(String tag, IServiceCallback callback, String witId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// witId is always put, and cityId only when non-empty, so an empty city keeps the default.
		parameters.put("witId", witId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.get("v1/viewprop/confViewHouse.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle getEntrustDetail(String tag, IServiceCallback callback, String saleId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// saleId identifies the entrust. cityId follows the usual override-when-non-empty rule.
		parameters.put("saleId", saleId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.get("v1/entrust/getEntrustDetail.api", 
				parameters, 
				new JsonResponseHandler(tag,M4GetEntrustDetail.class, callback));
	}
	
	public static RequestHandle rateEntrustProp(String tag, IServiceCallback callback, String cityId, String saleId, String propId, String remarkType, String ownComment) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Putting cityId before the other keys has no effect on the result, since all keys here
		// are distinct.
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		// All four values are put even when null or empty.
		parameters.put("saleId", saleId);
		parameters.put("propId", propId);
		parameters.put("remarkType", remarkType);
		parameters.put("ownComment", ownComment);
		
		return ServiceClient.post("v1/entrust/rateMyProp.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}

	public static RequestHandle commentEntrustProp(String tag, IServiceCallback callback, String cityId, String saleId, String propId, String remarkType, String ownComment) {
		// Takes the same arguments and builds the same map as rateEntrustProp. Only the endpoint
		// differs.
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		parameters.put("saleId", saleId);
		parameters.put("propId", propId);
		parameters.put("remarkType", remarkType);
		parameters.put("ownComment", ownComment);
		
		return ServiceClient.post("v1/entrust/ownComment.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle listMyViewPropForUser(String tag, IServiceCallback callback, int page, int pagesize) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Paging values are passed through unchanged.
		parameters.put("page", page);
		parameters.put("pagesize", pagesize);
		
		return ServiceClient.get("v1/viewprop/listMyViewPropForUser.api", 
				parameters, 
				new JsonResponseHandler(tag, M4ListMyViewProp.class, callback));
	}
	
	public static RequestHandle getViewPropById(String tag, IServiceCallback callback, String witId, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Sent by POST, and the reply is parsed into a ViewProp.
		parameters.put("witId", witId);
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/viewprop/getViewPropById.api", 
				parameters, 
				new JsonResponseHandler(tag, ViewProp.class, callback));
	}
	
	public static RequestHandle rateOurService(String tag, IServiceCallback callback, Intput4RateOurService inParamter, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The input's fields go first, then a non-empty cityId overrides any city they or the
		// defaults set.
		parameters.putAll(inParamter.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/entrust/rateOurService.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle createReservationOrder(String tag, IServiceCallback callback, Input4CreateViewItem createViewItem, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// The input's fields replace defaults, and then cityId is applied.
		parameters.putAll(createViewItem.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		// The reply is parsed as a plain String.
		return ServiceClient.post("v1/vote/owner/create.api", 
				parameters, 
				new JsonResponseHandler(tag, String.class, callback));
	}
	
	public static RequestHandle findAgent(String tag, IServiceCallback callback, String witId, long cutoff) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		parameters.put("witId", witId);
		// The long cutoff is autoboxed to a Long when it is put into the map.
		parameters.put("cutoff", cutoff);
		
		// The reply is a list of VoteMember, captured with TypeToken.
		Type type = new TypeToken<List<VoteMember>>() {}.getType();
		
		return ServiceClient.post("v1/vote/owner/query.api", 
				parameters, 
				new JsonResponseHandler(tag, type, callback));
	}
	
	public static RequestHandle getVoteBasic(String tag, IServiceCallback callback, String witId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		parameters.put("witId", witId);
		
		// Sent by GET with the single witId added to the defaults.
		return ServiceClient.get("v1/vote/owner/queryOne.api", 
				parameters, 
				new JsonResponseHandler(tag, VoteBasic.class, callback));
	}
	
	public static RequestHandle selectAgentDetermine(String tag, IServiceCallback callback, String witId, String agentId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// witId and agentId are both put unconditionally. No cityId argument is taken here.
		parameters.put("witId", witId);
		parameters.put("agentId", agentId);
		
		return ServiceClient.post("v1/vote/owner/determine.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle listMySaveProp(String tag, IServiceCallback callback, Input4ListMySaveProp inParamter) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// No cityId argument is taken here, so the city comes from the defaults unless the input
		// map supplies one.
		parameters.putAll(inParamter.toParameters());
		
		return ServiceClient.post("v1/user/listMySaveProp.api", 
				parameters, 
				new JsonResponseHandler(tag, M4MySaveProp.class, callback));
	}
	
	public static RequestHandle renewReservationOrder(String tag, IServiceCallback callback, Input4RenewViewItem renewViewItem, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Builds the same way as createReservationOrder, with the reply also parsed as a String.
		// Only the endpoint differs.
		parameters.putAll(renewViewItem.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/vote/owner/renew.api", 
				parameters, 
				new JsonResponseHandler(tag, String.class, callback));
	}
	
	public static RequestHandle getEntrustPicList(String tag, IServiceCallback callback, String entrustId, int page, int pagesize) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Uses the same endpoint as getPicList, but sends it by POST with entrustId, page and
		// pagesize set directly instead of taken from an Input4GetPicList.
		parameters.put("entrustId", entrustId);
		parameters.put("page", page);
		parameters.put("pagesize", pagesize);
		
		return ServiceClient.post("v1/entrust/getPicList.api", 
				parameters, 
				new JsonResponseHandler(tag, M4GetPicList.class, callback));
	}
	
	public static RequestHandle changeEntrustSaleType(String tag, IServiceCallback callback, Input4ChangeSaleType change, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// The input's fields replace defaults, and a non-empty cityId overrides last.
		parameters.putAll(change.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/entrust/changeSaleType.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle changeEntrustPrice(String tag, IServiceCallback callback, Input4ChangeSaleType change, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Takes the same input type and builds the same map as changeEntrustSaleType. Only the
		// endpoint differs.
		parameters.putAll(change.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/entrust/modifyPrice.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle deleteEntrustPic(String tag, IServiceCallback callback, Input4DeletePic change, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Same merge-then-city pattern, with the input supplying the picture to delete.
		parameters.putAll(change.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/entrust/deletePic.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle pauseEntrust(String tag, IServiceCallback callback, Input4StopEntrust change, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Same merge-then-city pattern, with an Input4StopEntrust as the input.
		parameters.putAll(change.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/entrust/pauseEntrust.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}

    /**
     * Builds its own map instead of using the defaults, so "appType", "userId", "token" and
     * "deviceCode" are not sent. Returns null if the file cannot be opened or anything else throws
     * before the request starts; the stream is closed then and the callback gets an error result.
     */
    public static RequestHandle uploadImage(String tag, String objId, String filepath, String fileType, String cityId, IServiceCallback callback) {
        // Creating the File only wraps the path. Opening happens inside the try, so a missing or
        // unreadable file surfaces as the caught exception.
        File file = new File(filepath);
        // Stays null unless ServiceClient.upload returns, so a null return means the catch path
        // ran.
        RequestHandle handle = null;
        FileInputStream is = null;
        try {
            // The open stream is handed to ServiceClient.upload, which reads it; it is closed here
            // only when the request cannot be started.
            is = new FileInputStream(file);
            // A plain new map: no appType, userId, token or deviceCode is added.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("fileType", fileType);
            parameters.put("objId", objId);

            // With an empty cityId this falls back to the current city's id. If CityLocal has no
            // current city, the dereference throws inside the try and goes through the error path.
            if (!StringUtils.isEmpty(cityId))
                parameters.put("cityId", cityId);
            else
                parameters.put("cityId", CityLocal.getInstance().getCurrentCity().getCityId());

            // "theFile" is the form field name. file.getName() sends only the last path segment as
            // the file name, not the full path.
            handle = ServiceClient.upload("otoUplService/uploadPic.do", parameters, "theFile", is, file.getName(), new PicUploadResonseHandler(tag, callback));
        } catch (Exception e) {
            AsyncHttpClient.silentCloseInputStream(is);
            // The error result is built by hand, so the caller learns of the failure through the
            // same process method that handles server replies. It is invoked synchronously, before
            // this method returns null.
            ServiceResult r = new ServiceResult();
            r.setError(true);
            callback.process(tag, r);
        }
        return handle;
    }
	
	public static RequestHandle getPicList(String tag, IServiceCallback callback, Input4GetPicList input, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Fields come from the Input4GetPicList, and the request goes by GET.
		parameters.putAll(input.toParameters());
		
		if (!StringUtils.isEmpty(cityId))
			parameters.put("cityId", cityId);
		
		return ServiceClient.get("v1/entrust/getPicList.api", 
				parameters, 
				new JsonResponseHandler(tag, M4GetPicList.class, callback));
	}
	
	public static RequestHandle getVoteCount(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// The reply is parsed as a single Integer.
		return ServiceClient.get("v1/vote/count.api", 
				parameters,
				new JsonResponseHandler(tag, Integer.class, callback));
	}
	
	public static RequestHandle updateUserInfo(String tag, IServiceCallback callback, Input4UpdateUserInfo change) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// The input's fields are merged over the defaults. No cityId argument is taken here.
		parameters.putAll(change.toParameters());
		
		return ServiceClient.post("v1/user/updateInfo.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle getPropCount(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Defaults only, with the reply parsed as an Integer.
		return ServiceClient.get("v1/info/countProp.api", 
				parameters, 
				new JsonResponseHandler(tag, Integer.class, callback));
	}
	
	public static RequestHandle updatePropertyVisit(String tag, IServiceCallback callback, String id, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// This endpoint takes the id as "houseId", while updateSecondVisit sends it as "propId".
		parameters.put("houseId", id);
		
		if (!StringUtils.isEmpty(cityId))
			parameters.put("cityId", cityId);
		
		return ServiceClient.post("v1/statistic/property/visit.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle updateSecondVisit(String tag, IServiceCallback callback, String id, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Same shape as updatePropertyVisit, except for the key name and endpoint.
		parameters.put("propId", id);
		
		if (!StringUtils.isEmpty(cityId))
			parameters.put("cityId", cityId);
		
		return ServiceClient.post("v1/statistic/second/visit.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle searchEstateMap(String tag, IServiceCallback callback, Input4SearchEstateMap item, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		parameters.putAll(item.toParameters());
		if (!StringUtils.isEmpty(cityId))
			parameters.put("cityId", cityId);
		
		// The reply is a list of M4SearchEstateMap, captured with TypeToken.
		Type type = new TypeToken<List<M4SearchEstateMap>>() {}.getType();
		
		return ServiceClient.post("v1/estate/searchEstateMap.api", 
				parameters,
				new JsonResponseHandler(tag, type, callback));
	}
	
	public static RequestHandle aWaveResend(String tag, IServiceCallback callback, Long witId, String userId) {
		// Does not call makeDefaultParameters, so no appType, token, deviceCode or cityId is sent.
		// userId comes only from the argument, and a null witId is stored as a null value.
		Map<String, Object> parameters = new HashMap<>();
		
		parameters.put("witId", witId);
		parameters.put("userId", userId);
		
		// Object.class is the target type, so the reply is not bound to any model class.
		return ServiceClient.post("v1/vote/owner/resend.api", 
				parameters,
				new JsonResponseHandler(tag, Object.class, callback));
	}
	
	public static RequestHandle getCrmPropNum(String tag, IServiceCallback callback, Input4GetCrmPropNum input, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// Input fields replace defaults. Then a non-empty cityId wins.
		parameters.putAll(input.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/crmprop/getCrmPropNum.api", 
				parameters, 
				new JsonResponseHandler(tag, M4GetCrmPropNum.class, callback));
	}
	
	public static RequestHandle isFavObj(String tag, IServiceCallback callback, Input4FavObj input, String cityId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The reply is parsed into M4IsFavObj. The input's fields and the optional cityId are
		// merged as elsewhere.
		parameters.putAll(input.toParameters());
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		
		return ServiceClient.post("v1/favObj/isFavObj.api", 
				parameters, 
				new JsonResponseHandler(tag, M4IsFavObj.class, callback));
	}
	
	public static RequestHandle logout(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The account is read from the stored user detail's mobile through a chain of calls with
		// no null checks. This requires UserLocal to hold a user detail with user info when the
		// method is called.
		parameters.put("account", UserLocal.getInstance().getUserDetail().getUserInfo().getMobile());
		
		return ServiceClient.post("v1/user/userLogout.api", 
				parameters, 
				new JsonResponseHandler(tag, Ignore.class, callback));
	}
	
	public static RequestHandle getCityActivity(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Raw List.class carries no element type, unlike the TypeToken-based list calls in this
		// class.
		return ServiceClient.get("v1/info/getCityActivity.api", 
				parameters, 
				new JsonResponseHandler(tag, List.class, callback));
	}
	
	public static RequestHandle getUserProtocol(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Defaults only, sent by POST, with the reply parsed as a String.
		return ServiceClient.post("v1/info/userProtocol.api", 
				parameters, 
				new JsonResponseHandler(tag, String.class, callback));
	}
	
	public static RequestHandle getUserPoints(String tag, IServiceCallback callback) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		// Defaults only, sent by POST. Which user's points are asked for depends on the userId the
		// defaults carry.
		return ServiceClient.post("v1/user/userPoints.api", 
				parameters, 
				new JsonResponseHandler(tag, M4GetOtoUserPoints.class, callback));
	}
	
	public static RequestHandle getOwnInvitedUsers(String tag, IServiceCallback callback, Input4OwnInvitedUsers invitedUsers) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		// The input's fields are merged over the defaults. No city override is applied.
		parameters.putAll(invitedUsers.toParameters());
		
		return ServiceClient.post("v1/user/ownInvitedUsers.api", 
				parameters, 
				new JsonResponseHandler(tag, M4OwnInvitedUsers.class, callback));
	}
	
	public static RequestHandle getPriceHistory(String tag, IServiceCallback callback, String cityId, String saleType, String propertyId) {
		Map<String, Object> parameters = ServiceUsages.makeDefaultParameters();
		
		if (!StringUtils.isEmpty(cityId)) {
			parameters.put("cityId", cityId);
		}
		// saleType and propertyId are put unconditionally, while cityId is put only when
		// non-empty.
		parameters.put("saleType", saleType);
		parameters.put("propertyId", propertyId);
		
		// The reply is a list of PropPrice, captured with TypeToken.
		Type type = new TypeToken<List<PropPrice>>() {}.getType();
		
		return ServiceClient.post("v1/crmprop/getPropPriceHistory.api", 
				parameters, 
				new JsonResponseHandler(tag, type, callback));
	}
}
