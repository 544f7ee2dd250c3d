/*
 * Checks model rules the screens build on, with answers parsed by Gson from JSON strings. It
 * covers the request parameters emitted by QueryCRMParameters, Input4CreateViewItem and
 * Input4UpdateUserInfo, the order VoteMember takes under Collections.sort, the fields
 * EstateConverter copies, the statusName table and Pic.makeRelativePath. The avatar test points
 * ServiceClient at a server URL through the mtho2o.server property, and tearDown clears that
 * property after every test.
 */
package com.ixvito.mtho2o.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.eagletsoft.mobi.common.http.service.ServiceClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.model.entrust.M4OtoEntrustInfos;
import com.ixvito.mtho2o.model.entrust.Pic;
import com.ixvito.mtho2o.model.estate.EstateConverter;
import com.ixvito.mtho2o.model.estate.EstateItem;
import com.ixvito.mtho2o.model.estate.M4GetNearEstate;
import com.ixvito.mtho2o.model.user.Input4UpdateUserInfo;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the screens rely on in the model: request parameters, the order of answering agents,
 * the nearby estate as a list row, the entrust status names and the relative picture path.
 * Answers are read with Gson from JSON, as they come off the wire.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
	private final Gson gson = new Gson();

	@After
	public void tearDown() {
		// Removes the server URL set by the avatar test, so the property is not left set for
		// whatever runs next in this JVM.
		System.clearProperty("mtho2o.server");
	}

	@Test
	public void listingSearchSendsOnlyTheFiltersSetAndThePageAnchor() {
		// As SearchHouseActivity builds it: a price band chosen, then "不限" clears it again.
		QueryCRMParameters query = new QueryCRMParameters();
		query.setCityId("28");
		query.setSaleType("S");
		query.setPropertyType("ProType001");
		query.setOrderBy("LastDatedesc");
		query.setTotalPriceMin("100");
		query.setTotalPriceMax("200");
		query.setRoom("2");
		// Setting the bounds back to null drops both keys: the expected map below has no price
		// entries.
		query.setTotalPriceMin(null);
		query.setTotalPriceMax(null);
		query.setPageIndex("1");
		query.setPageSize("10");
		// The first page's minSearchTime becomes the searchTime anchor of the next request.
		M4ListCrmProp page = gson.fromJson("{\"hasNextPage\":1,\"minSearchTime\":\"1400000000000\",\"dataList\":[]}", M4ListCrmProp.class);
		query.setSearchTime(page.getMinSearchTime());

		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("cityId", "28");
		expected.put("saleType", "S");
		expected.put("propertyType", "ProType001");
		expected.put("orderBy", "LastDatedesc");
		expected.put("room", "2");
		expected.put("pageIndex", "1");
		expected.put("pageSize", "10");
		expected.put("searchTime", "1400000000000");
		// Map equality checks the exact key set, so only filters that were set, plus paging and
		// anchor, may appear.
		assertEquals(expected, query.getParamters());

		// ServiceUsages.listCrmProp lays them over the defaults.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("appType", "OTOAOS");
		request.put("cityId", "1");
		request.putAll(query.getParamters());
		assertEquals("28", request.get("cityId"));
		assertEquals("OTOAOS", request.get("appType"));
	}

	@Test
	public void bookingSendsItsFieldsAndLeavesOutAnEmptySecondTime() {
		// As AppointmentApplyTimeFragment books a listing without a second time.
		Input4CreateViewItem item = new Input4CreateViewItem();
		item.setObjId("P100");
		item.setSaleType("S");
		item.setWitType(2);
		item.setFstBookDate("2024-05-01 10:00");
		item.setSecBookDate(null);
		item.setDicID("D7");
		item.setDicName("阳光花园");
		item.setIsInvite(0);

		// A null second date is left out, as is the never-set agentId. witType and isInvite stay
		// Integers, which the assertEquals calls against the ints 2 and 0 require.
		Map<String, Object> parameters = item.toParameters();
		assertEquals("P100", parameters.get("objId"));
		assertEquals("S", parameters.get("saleType"));
		assertEquals(2, parameters.get("witType"));
		assertEquals("2024-05-01 10:00", parameters.get("fstBookDate"));
		assertEquals("D7", parameters.get("dicID"));
		assertEquals("阳光花园", parameters.get("dicName"));
		assertEquals(0, parameters.get("isInvite"));
		assertFalse(parameters.containsKey("secBookDate"));
		assertFalse(parameters.containsKey("agentId"));
	}

	@Test
	public void answeringAgentsSortBestFirst() {
		// The order is overallPt descending, then dealNum, then inspecNum. a has the most deals
		// but the lowest score, so it comes last. c and d tie on 4.5 and 3 deals, and d's 5
		// inspections put it before c.
		List<VoteMember> members = gson.fromJson("["
				+ "{\"userId\":\"a\",\"overallPt\":4.0,\"dealNum\":9,\"inspecNum\":9},"
				+ "{\"userId\":\"b\",\"overallPt\":4.5,\"dealNum\":1,\"inspecNum\":1},"
				+ "{\"userId\":\"c\",\"overallPt\":4.5,\"dealNum\":3,\"inspecNum\":0},"
				+ "{\"userId\":\"d\",\"overallPt\":4.5,\"dealNum\":3,\"inspecNum\":5}]",
				new TypeToken<List<VoteMember>>() {}.getType());
		ArrayList<VoteMember> dataList = new ArrayList<VoteMember>(members);

		Collections.sort(dataList);

		List<String> ids = new ArrayList<String>();
		for (VoteMember member : dataList) {
			ids.add(member.getUserId());
		}
		assertEquals(Arrays.asList("d", "c", "b", "a"), ids);
	}

	@Test
	public void nearbyEstateBecomesAnEstateRow() {
		M4GetNearEstate estate = gson.fromJson("{\"estateId\":\"E1\",\"estateName\":\"阳光花园\",\"areaId\":\"A1\","
				+ "\"areaName\":\"锦江区\",\"subAreaId\":\"S1\",\"crmAreaId\":\"C1\"}", M4GetNearEstate.class);

		// The nearby answer's ids and names are copied into the estate row's upper-case fields,
		// and crmAreaId keeps its name.
		EstateItem item = EstateConverter.convert(estate);

		assertEquals("E1", item.getESTATE_ID());
		assertEquals("阳光花园", item.getESTATE_NAME());
		assertEquals("A1", item.getAREA_ID());
		assertEquals("锦江区", item.getAREA_NAME());
		assertEquals("S1", item.getSUB_AREA_ID());
		assertEquals("C1", item.getCrmAreaId());
		// No label type: the lists show it as an estate and a tap returns it.
		assertNull(item.getItemType());
	}

	@Test
	public void closedEntrustsShowTheirStatus() {
		// EntrustCanceledDetailActivity heads the screen with "委托" + the status of witQue.
		M4GetEntrustDetail offline = gson.fromJson("{\"witQue\":\"105\"}", M4GetEntrustDetail.class);
		// witQue 105 maps to 线下生效, which gives the heading 委托线下生效. Codes 101 and 102 share one
		// name.
		assertEquals("委托线下生效", "委托" + M4OtoEntrustInfos.statusName.get(offline.getWitQue()));
		assertEquals("已成交", M4OtoEntrustInfos.statusName.get("104"));
		assertEquals("已放弃", M4OtoEntrustInfos.statusName.get("106"));
		assertEquals(M4OtoEntrustInfos.statusName.get("101"), M4OtoEntrustInfos.statusName.get("102"));
		assertEquals("已上架", M4OtoEntrustInfos.statusName.get("103"));
	}

	@Test
	public void uploadedAvatarIsSentRelativeToTheServer() {
		System.setProperty("mtho2o.server", "http://127.0.0.1:18080/app");
		ServiceClient.init();
		Pic pic = gson.fromJson("{\"picId\":\"9\",\"picPath\":\"http://127.0.0.1:18080/app/upload/user/9.jpg\"}", Pic.class);

		// As MyProfileActivity sends the uploaded picture.
		Input4UpdateUserInfo change = new Input4UpdateUserInfo();
		change.setUserId("5");
		change.setUserPic(pic.makeRelativePath());

		assertEquals("upload/user/9.jpg", change.toParameters().get("userPic"));
		assertEquals("5", change.toParameters().get("userId"));
	}
}
