package com.example.wondershare;

import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.UserInfoModel;
import com.example.wondershare.model.VersionModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's tasks, sent through TaskCore to the content server of stubs/ and read back. */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest extends AppTestSupport {
	private static final String DUANZI = "7f209735-56de-4a46-a2df-c4d73b5486f9";

	private static Analytic_Query one(int ino, Object... fields) throws Exception {
		return (Analytic_Query) send(task(ino, fields)).get(0);
	}

	private static List<PostInfoModel> page(int ptype, String ptid, int action, String pid) throws Exception {
		Analytic_Query reply = one(5, "ptype", ptype, "ptid", ptid, "action", action, "pid", pid, "getcount", 15);
		return reply.getC() == 205 ? null : reply.getList();
	}

	private static UserInfoModel signIn(String uid, String wbtype, String account) throws Exception {
		Analytic_Query reply = one(14, "uid", uid, "wbtype", wbtype, "wbuid", account, "wbupic", "", "wbuname",
				account, "token", "t");
		return reply.getC() == 200 ? (UserInfoModel) reply.getObj() : null;
	}

	@Test
	public void feedsPageByTheAppsRulesAndEndWith205() throws Exception {
		List<PostInfoModel> first = page(1, "", 0, "");
		assertEquals(15, first.size());
		for (int i = 0; i < first.size(); i++) {
			assertTrue(first.get(i).getPtype() != 0);
			assertTrue(i == 0 || first.get(i).getPtime() < first.get(i - 1).getPtime());
		}
		List<PostInfoModel> older = page(1, "", 1, first.get(14).getPid());
		assertEquals(5, older.size());
		assertEquals(null, page(1, "", 1, older.get(4).getPid()));
		assertEquals(null, page(1, "", 0, first.get(0).getPid()));

		List<PostInfoModel> jokes = page(2, DUANZI, 0, "");
		assertEquals(15, jokes.size());
		assertEquals(DUANZI, jokes.get(0).getPtid());
		assertEquals(1, page(2, DUANZI, 1, jokes.get(14).getPid()).size());
	}

	@Test
	public void aVoteCountsOncePerUserAndComesBackWithTask13() throws Exception {
		PostInfoModel post = page(0, "", 0, "").get(0);
		UserInfoModel user = signIn("", "1", "voter");
		assertEquals(200, one(11, "uid", user.getWpUid(), "imei", IMEI, "pid", post.getPid(), "flag", 3).getC());
		Analytic_Query again = one(11, "uid", user.getWpUid(), "imei", IMEI, "pid", post.getPid(), "flag", 2);
		assertEquals(201, again.getC());
		assertEquals("您已经投过票了", again.getMsg());
		List<PostInfoModel> shown = one(19, "pid", post.getPid()).getList();
		assertEquals(post.getStepcount() + 1, shown.get(0).getStepcount());

		Analytic_Query votes = one(13, "imei", "another-device", "uid", user.getWpUid());
		assertEquals(1, votes.getList().size());
		assertEquals(3, ((com.example.wondershare.model.CollectFlagModel) votes.getList().get(0)).getFlag());
		assertEquals(0, one(13, "imei", "another-device", "uid", "").getList().size());
	}

	@Test
	public void weiboAccountsSignInBindAndAreRefusedElsewhere() throws Exception {
		UserInfoModel alice = signIn("", "1", "alice");
		assertEquals("alice", alice.getSinaid());
		assertEquals(0, alice.getIstencentbind());
		UserInfoModel bound = signIn(alice.getWpUid(), "0", "alice-qq");
		assertEquals(alice.getWpUid(), bound.getWpUid());
		assertEquals(1, bound.getIstencentbind());
		assertEquals(alice.getWpUid(), signIn("", "0", "alice-qq").getWpUid());

		Analytic_Query taken = one(14, "uid", alice.getWpUid(), "wbtype", "1", "wbuid", "examiner", "wbupic", "",
				"wbuname", "x", "token", "t");
		assertEquals(201, taken.getC());
		assertEquals(null, taken.getObj());
		assertEquals(1, signIn("", "1", "examiner").getIsexamine());
	}

	@Test
	public void aPublishedPostWaitsForReviewAndShowsOncePassed() throws Exception {
		File picture = new File(context().getCacheDir(), "upload");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(java.nio.file.Files.readAllBytes(new File("stubs/contentserver/files/pic3.png").toPath()));
		out.close();
		String author = signIn("", "1", "author").getWpUid();
		Analytic_Query published = one(15, "uid", author, "pdetails", "我的新图", "ptid", DUANZI, "filename",
				"x.png", "file", picture.getPath());
		assertEquals(200, published.getC());
		PostInfoModel post = (PostInfoModel) published.getList().get(0);
		assertEquals(400, post.getPicwidth());
		assertEquals(201, one(15, "uid", author, "pdetails", "", "ptid", DUANZI, "filename", "").getC());
		String rejected = ((PostInfoModel) one(15, "uid", author, "pdetails", "不合适", "ptid", DUANZI,
				"filename", "").getList().get(0)).getPid();
		assertTrue(!page(1, "", 0, "").get(0).getPid().equals(post.getPid()));

		assertEquals(201, one(16, "uid", author).getC());
		String examiner = signIn("", "1", "examiner").getWpUid();
		assertEquals(2, one(16, "uid", examiner).getList().size());
		assertEquals(200, one(17, "uid", examiner, "pid", post.getPid(), "pass", 1).getC());
		assertEquals(200, one(17, "uid", examiner, "pid", rejected, "pass", 0).getC());
		assertEquals(201, one(17, "uid", examiner, "pid", rejected, "pass", 1).getC());
		assertEquals(post.getPid(), page(1, "", 0, "").get(0).getPid());
		assertTrue(!page(0, "", 0, "").get(0).getPid().equals(rejected));
		assertEquals(0, one(16, "uid", examiner).getList().size());
	}

	@Test
	public void referralPackageRecommendedUsersAlipayAndWithdrawal() throws Exception {
		String examiner = signIn("", "1", "examiner").getWpUid();
		assertTrue(one(22, "uid", examiner).getObj().toString().endsWith("/package/" + examiner + ".apk"));
		assertEquals("22", one(25, "uid", examiner).getObj());
		Analytic_Query page2 = one(26, "uid", examiner, "pageno", 2);
		assertEquals(10, page2.getList().size());
		assertEquals("1", page2.getObj());
		Analytic_Query page3 = one(26, "uid", examiner, "pageno", 3);
		assertEquals(2, page3.getList().size());
		assertEquals("0", page3.getObj());

		String newcomer = signIn("", "0", "newcomer").getWpUid();
		assertEquals(200, one(21, "uid", newcomer).getC());
		assertEquals("", one(22, "uid", newcomer).getObj());

		assertEquals(202, one(28, "uid", examiner, "omoney", 10).getC());
		assertEquals(201, one(27, "uid", examiner, "alipaynum", "").getC());
		assertEquals(200, one(27, "uid", examiner, "alipaynum", "pay@example.com").getC());
		assertEquals(201, one(27, "uid", newcomer, "alipaynum", "pay@example.com").getC());
		Analytic_Query tooMuch = one(28, "uid", examiner, "omoney", 30);
		assertEquals(202, tooMuch.getC());
		assertEquals("您的余额不足30元，无法提现", tooMuch.getMsg());
		assertEquals(200, one(28, "uid", examiner, "omoney", 20).getC());
		assertEquals("5.00", ((UserInfoModel) one(10, "uid", examiner).getObj()).getUmoney());
	}

	@Test
	public void startupFlagsVersionAndAFailedRequest() throws Exception {
		List<BasicAnalytic> replies = send(task(23, "imei", IMEI), task(24), task(30), task(1, "ctype", 1));
		assertEquals(23, replies.get(0).getTaskNO());
		assertEquals(200, replies.get(0).getC());
		assertEquals("1", ((Analytic_Query) replies.get(1)).getObj());
		assertEquals("1", ((Analytic_Query) replies.get(2)).getObj());
		VersionModel version = (VersionModel) ((Analytic_Query) replies.get(3)).getObj();
		assertEquals("1.0", version.getVer());
		assertTrue(version.getUrl().endsWith("/files/wondershare.apk"));

		stopHost();
		List<BasicAnalytic> failed = send(task(24), task(30));
		assertEquals(500, failed.get(0).getC());
		assertEquals(30, failed.get(1).getTaskNO());
		assertEquals(500, failed.get(1).getC());
	}
}
