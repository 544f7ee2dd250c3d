package com.ixvito.mtho2o.user.service;

import static com.ixvito.mtho2o.user.StartApp.answer;
import static com.ixvito.mtho2o.user.StartApp.callback;
import static com.ixvito.mtho2o.user.StartApp.logIn;
import static com.ixvito.mtho2o.user.StartApp.login;
import static com.ixvito.mtho2o.user.StartApp.result;
import static com.ixvito.mtho2o.user.StartApp.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import backend.Backend;

import com.eagletsoft.mobi.common.service.ServiceResult;
import com.ixvito.mtho2o.local.CityLocal;
import com.ixvito.mtho2o.local.UserLocal;
import com.ixvito.mtho2o.model.User;
import com.ixvito.mtho2o.model.code.Input4GetCode;
import com.ixvito.mtho2o.model.crmprop.CrmPropItem;
import com.ixvito.mtho2o.model.crmprop.M4ListCrmProp;
import com.ixvito.mtho2o.model.crmprop.QueryCRMParameters;
import com.ixvito.mtho2o.model.didi.VoteBasic;
import com.ixvito.mtho2o.model.didi.VoteMember;
import com.ixvito.mtho2o.model.entrust.Input4ChangeSaleType;
import com.ixvito.mtho2o.model.entrust.Input4StopEntrust;
import com.ixvito.mtho2o.model.entrust.Intput4RateOurService;
import com.ixvito.mtho2o.model.entrust.M4GetEntrustDetail;
import com.ixvito.mtho2o.model.entrust.M4ListEntrustInfos;
import com.ixvito.mtho2o.model.estate.In4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.estate.M4AddOtoSaleEntrust;
import com.ixvito.mtho2o.model.prework.M4ListMyViewProp;
import com.ixvito.mtho2o.model.prework.ViewProp;
import com.ixvito.mtho2o.model.user.Input4OwnInvitedUsers;
import com.ixvito.mtho2o.model.user.Input4UserRegister;
import com.ixvito.mtho2o.model.user.M4GetOtoUserPoints;
import com.ixvito.mtho2o.model.user.M4OwnInvitedUsers;
import com.ixvito.mtho2o.model.vote.Input4CreateViewItem;

/**
 * Accounts, entrusts and viewings on the backend in stubs/, reached through ServiceUsages as the
 * screens call it, with the agents' and staff's side played through the backend's plain calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEntrustViewingServiceTest {
	private Backend backend;
	private Context context;

	@Before
	public void setUp() throws Exception {
		backend = serve(0);
		context = RuntimeEnvironment.getApplication();
		CityLocal.getInstance().init(context);
		UserLocal.getInstance().init(context);
		CityLocal.getInstance().login("28");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void registerWithTheCodeThenLogIn() throws Exception {
		Input4GetCode get = new Input4GetCode();
		get.setMobile("13900009999");
		ServiceUsages.getCode("code", callback, get);
		answer("code");
		Input4UserRegister reg = new Input4UserRegister();
		reg.setDisplayName("小李");
		reg.setMobile("13900009999");
		reg.setPassword("secret1");
		reg.setInviteCode("1001");
		reg.setCheckcode("0000".equals(backend.code("13900009999")) ? "0001" : "0000");
		ServiceUsages.registerUser("reg", callback, reg);
		assertEquals("验证码错误", result("reg").getMessage());
		reg.setCheckcode(backend.code("13900009999"));
		ServiceUsages.registerUser("reg", callback, reg);
		assertEquals("小李", ((User) answer("reg")).getDisplayName());

		ServiceUsages.login("bad", callback, "13900009999", "secret2", "");
		ServiceResult bad = result("bad");
		assertEquals(1, bad.getErrorCode());
		assertEquals("手机号或密码错误", bad.getMessage());
		User user = logIn("13900009999", "secret1");
		assertEquals("13900009999", UserLocal.getInstance().getUserDetail().getUserInfo().getMobile());

		// A restart of the app reads the kept user and logs in with its token.
		UserLocal.getInstance().init(context);
		ServiceUsages.login("again", callback);
		assertEquals(user.getAccessToken(), ((User) answer("again")).getAccessToken());
		ServiceUsages.logout("out", callback);
		answer("out");
		ServiceUsages.login("again", callback);
		assertEquals(3, result("again").getErrorCode());

		// The inviter got the points for the invited user's first login.
		UserLocal.getInstance().exit();
		login();
		ServiceUsages.getUserPoints("points", callback);
		assertEquals(170, ((M4GetOtoUserPoints) answer("points")).getPoints());
		Input4OwnInvitedUsers invited = new Input4OwnInvitedUsers();
		invited.setUserId("1001");
		invited.setBegin("0");
		invited.setInterval("5");
		ServiceUsages.getOwnInvitedUsers("invited", callback, invited);
		M4OwnInvitedUsers list = (M4OwnInvitedUsers) answer("invited");
		assertEquals("小李", list.getDataList().get(0).getUsername());
		assertEquals("已发放", list.getDataList().get(0).getBouns());
	}

	@Test
	public void anEntrustIsCreatedListedPricedAndPaused() throws Exception {
		login();
		In4AddOtoSaleEntrust add = new In4AddOtoSaleEntrust();
		add.setPropertyType("ProType001");
		add.setHouseId("1003");
		add.setAreaId("510104");
		add.setSubAreaId("51010403");
		add.setAddressDetail("2栋1单元501");
		add.setArea("88");
		add.setBedroomNumber("3");
		add.setSittingNumber("1");
		add.setSalePrice("160");
		ServiceUsages.addOtoSaleEntrust("add", callback, add);
		String saleId = ((M4AddOtoSaleEntrust) answer("add")).getEntrustId();
		ServiceUsages.getEntrustList("list", callback, 1, 10);
		M4ListEntrustInfos list = (M4ListEntrustInfos) answer("list");
		assertEquals(saleId, list.getDataList().get(0).getSaleId());
		assertEquals("101", list.getDataList().get(0).getWitQue());

		Input4ChangeSaleType change = new Input4ChangeSaleType();
		change.setSaleId(saleId);
		change.setSaleType("S");
		change.setSalePrice("150");
		ServiceUsages.changeEntrustPrice("price", callback, change, null);
		assertEquals(1, result("price").getErrorCode());

		// Staff check it and put it online with an agent: a listing is published.
		backend.entrustStatus(saleId, "103", "2001");
		ServiceUsages.changeEntrustPrice("price", callback, change, null);
		answer("price");
		ServiceUsages.getEntrustDetail("detail", callback, saleId, null);
		M4GetEntrustDetail detail = (M4GetEntrustDetail) answer("detail");
		assertEquals("150", detail.getSalePrice());
		assertEquals("2001", detail.getAgentId());
		QueryCRMParameters q = new QueryCRMParameters();
		q.setEstateName("望江国际");
		q.setSaleType("S");
		q.setPageSize("50");
		assertTrue(found(q, detail.getPropId()));

		Input4StopEntrust stop = new Input4StopEntrust();
		stop.setSaleId(saleId);
		stop.setPropId(detail.getPropId());
		stop.setStatus("2");
		stop.setRemark("暂时不卖了");
		ServiceUsages.pauseEntrust("pause", callback, stop, null);
		answer("pause");
		ServiceUsages.getEntrustDetail("detail", callback, saleId, null);
		assertEquals("105", ((M4GetEntrustDetail) answer("detail")).getWitQue());
		assertFalse(found(q, detail.getPropId()));
	}

	private boolean found(QueryCRMParameters q, String propId) throws InterruptedException {
		ServiceUsages.listCrmProp(null, callback, q, null, "search");
		for (CrmPropItem item : ((M4ListCrmProp) answer("search")).getDataList()) {
			if (item.getPropertyID().equals(propId)) {
				return true;
			}
		}
		return false;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anAppointmentIsAnsweredChosenConfirmedAndRated() throws Exception {
		login();
		Input4CreateViewItem create = new Input4CreateViewItem();
		create.setObjId("50001");
		create.setSaleType("S");
		create.setWitType(2);
		create.setFstBookDate("2030-05-01 10:00");
		ServiceUsages.createReservationOrder("create", callback, create, null);
		String witId = (String) answer("create");
		// Hurrying the agents is allowed once per ten minutes.
		ServiceUsages.aWaveResend("hurry", callback, Long.valueOf(witId), "1001");
		answer("hurry");
		ServiceUsages.aWaveResend("hurry", callback, Long.valueOf(witId), "1001");
		assertTrue(result("hurry").isError());

		backend.agentAnswer(witId, "2001");
		backend.agentAnswer(witId, "2003");
		ServiceUsages.findAgent("find", callback, witId, 0L);
		List<VoteMember> members = (List<VoteMember>) answer("find");
		assertEquals("李娜", members.get(1).getTitle());
		ServiceUsages.findAgent("find", callback, witId, members.get(1).getUpdatedTime());
		assertTrue(((List<VoteMember>) answer("find")).isEmpty());
		ServiceUsages.getVoteBasic("voted", callback, witId);
		assertEquals(2, ((VoteBasic) answer("voted")).getVoted());

		ServiceUsages.selectAgentDetermine("choose", callback, witId, "2003");
		answer("choose");
		backend.agentStage(witId, "3", "2030-05-02 15:00");
		backend.agentStage(witId, "4", null);
		ServiceUsages.confViewHouse("came", callback, witId, null);
		answer("came");
		Intput4RateOurService rate = new Intput4RateOurService();
		rate.setType("1");
		rate.setWitId(witId);
		rate.setAgentId("2003");
		rate.setSatisfactPoint("5");
		rate.setAttitudePoint("4");
		rate.setAbilityPoint("5");
		ServiceUsages.rateOurService("rate", callback, rate, null);
		answer("rate");

		ServiceUsages.listMyViewPropForUser("mine", callback, 1, 10);
		ViewProp row = ((M4ListMyViewProp) answer("mine")).getViewList().get(0);
		assertEquals(Long.valueOf(witId), row.getWitId());
		ServiceUsages.getViewPropById("one", callback, witId, null);
		ViewProp one = (ViewProp) answer("one");
		assertEquals("6", one.getWitQue());
		assertEquals("李娜", one.getAgentName());
		assertEquals("2030-05-02 15:00", one.getConBookDate());
		assertEquals("4", one.getSatisfactList().get(0).getAttitudePoint());
		assertEquals(7, one.getHistoryList().size());
	}
}
