/*
 * Wraps the app's remote HTTP endpoints as one blocking method each. Every method appends a fixed
 * path under user/, goods/ or index/ to the base URL read in the constructor, packs its arguments
 * into form pairs or a map, and hands them to the shared MyHttp instance through getHttp,
 * postHttp, postHead, postImg or postImgs. The response string is returned unchanged, and parsing
 * is left to callers. Any exception is caught, its stack trace printed, and the empty string the
 * method started with is returned. The object keeps no state besides the base URL and the MyHttp
 * instance, so no call order is enforced here.
 */
package com.solnorio.tools;

import android.content.Context;
import android.util.Log;

import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Instances are independent: each constructor call creates its own MyHttp and reads the base URL
 * once, so changing the system property later affects only HttpApi objects created after the
 * change.
 */
public class HttpApi {
	/**
	 * The single MyHttp used by every request method of this object; all network work is delegated
	 * to it.
	 */
	private MyHttp myHttp;
	/**
	 * Base URL that every endpoint path is appended to; the empty initializer is always replaced
	 * in the constructor.
	 */
	private String httpUrl = "";
	public HttpApi() {
		this.myHttp = new MyHttp();
		this.httpUrl = System.getProperty("solnorio.api", "http://api.plantcare.example/");
	}
	/**
	 * Posts mobile and nickname as form pairs to user/checkUser and returns the raw body.
	 */
	public String checkUser(String mobile,String nickname){
		String result = "";
		String url = httpUrl + "user/checkUser";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("nickname", nickname));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * type is passed through as given. No value is checked here, so what each type means is left
	 * to the server.
	 */
	public String sendSMS(String mobile,String type){
		String result = "";
		String url = httpUrl + "user/sendSMS";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("type", type)); 
		try {
			result = myHttp.postHttp(url, params);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Sends five pairs: mobile, vercode, the password after MyTools.getMD5String, a device id and
	 * the Umeng registration id. The context is needed only for the last two.
	 */
	public String register(String mobile,String vercode, String password,Context context){
		String result = "";
		String url = httpUrl + "user/register";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("vercode", vercode)); 
		// The password argument itself is never put into params; only the getMD5String result is.
		// login, resetPass and setUserPass transform it the same way, so a password set through
		// any of them is sent in the same form.
		params.add(new BasicNameValuePair("password", MyTools.getMD5String(password)));
		// A new DeviceUuidFactory is built on every call, and its UUID is sent in string form as
		// deviceid.
		DeviceUuidFactory uuid = new DeviceUuidFactory(context);
		params.add(new BasicNameValuePair("deviceid", uuid.getDeviceUuid().toString()));
		// Whatever UmengRegistrar.getRegistrationId returns for this context is sent unchanged as
		// umeng_token.
		params.add(new BasicNameValuePair("umeng_token", UmengRegistrar.getRegistrationId(context)));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends the same device and push fields as register, so both calls report a matching deviceid
	 * and umeng_token; only vercode is absent.
	 */
	public String login(String mobile,String password,Context context){
		String result = "";
		String url = httpUrl + "user/login";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("password", MyTools.getMD5String(password)));
		DeviceUuidFactory uuid = new DeviceUuidFactory(context);
		params.add(new BasicNameValuePair("deviceid", uuid.getDeviceUuid().toString()));
		params.add(new BasicNameValuePair("umeng_token", UmengRegistrar.getRegistrationId(context)));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The context parameter is accepted but not read. Unlike register and login, no device id or
	 * push token is sent.
	 */
	public String resetPass(String mobile, String password, String vercode,Context context){
		String result = "";
		String url = httpUrl + "user/resetPass";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("password", MyTools.getMD5String(password)));
		params.add(new BasicNameValuePair("vercode", vercode));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**
	 * A plain GET with no parameters; nothing identifying the user is added by this method.
	 */
	public String logout(){
		String result = "";
		String url = httpUrl + "user/logout";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
		
	}
	
	/**
	 * user/setUserData is the target of this method and of several below. Each sends only the
	 * fields it names, so setUserNick posts just nickname while this method posts nickname and sex
	 * together.
	 */
	public String setUserData(String nickname,String sex){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("sex", sex));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Same endpoint as setUserData, but with only the nickname pair.
	 */
	public String setUserNick(String nickname){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nickname", nickname));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * birthday is sent as the caller formats it; no date parsing happens here.
	 */
	public String setUserBir(String birthday){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("birthday", birthday));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Posts only sex, leaving other profile fields out of the request.
	 */
	public String setUserSex(String sex){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sex", sex));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String setUserAddress(String area_id,String lnt,String lat){
		// Logs the two coordinate strings at debug level before the request is built.
		Log.d("城市经纬", lnt+"，"+lat);
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("area_id", area_id));
		// The keys lnt and lat are sent exactly as spelled and match the ones in setUserLat.
		params.add(new BasicNameValuePair("lnt", lnt));
		params.add(new BasicNameValuePair("lat", lat));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Uses postHead instead of postHttp and passes the image string and context straight through.
	 * No form pairs are built, so other profile fields must go through the other setUserData-style
	 * methods.
	 */
	public String setUserIcon(String image,Context context){
		String result = "";
		String url = httpUrl + "user/setUserData";
		try {
			result = myHttp.postHead(url,image,context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts only lnt and lat, leaving area_id out, unlike setUserAddress.
	 */
	public String setUserLat(String lnt,String lat){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lnt", lnt));
		params.add(new BasicNameValuePair("lat", lat));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reuses user/setUserData for the password, which goes through getMD5String first, as in
	 * login.
	 */
	public String setUserPass(String password){
		String result = "";
		String url = httpUrl + "user/setUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("password", MyTools.getMD5String(password)));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A GET to user/getRecommends. index/getRecommends is a separate endpoint, reached through
	 * getIndexRecommends.
	 */
	public String getRecommends(){
		String result = "";
		String url = httpUrl + "user/getRecommends";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Issued as a GET with no parameters, like the read beside it.
	 */
	public String delRecommends(){
		String result = "";
		String url = httpUrl + "user/delRecommends";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * The target is sent as other_id here, while delUserFans below sends it as to_id; the two keys
	 * are not interchangeable.
	 */
	public String setUserFans(String other_id){
		String result = "";
		String url = httpUrl + "user/setUserFans";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("other_id", other_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts the target under to_id, the same key setUserRemind uses.
	 */
	public String delUserFans(String to_id){
		String result = "";
		String url = httpUrl + "user/delUserFans";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("to_id", to_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getReminds(){
		String result = "";
		String url = httpUrl + "user/getReminds";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A delete that carries no id, so it names no single item.
	 */
	public String delReminds(){
		String result = "";
		String url = httpUrl + "user/delReminds";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * GET with no parameters.
	 */
	public String getHotList(){
		String result = "";
		String url = httpUrl + "user/getHotList";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getHarvestList(){
		String result = "";
		String url = httpUrl + "user/getHarvestList";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes by image id, whereas delGoodsRecords below deletes by record id.
	 */
	public String delGoodsRecordsImg(String user_goods_records_imgs_id){
		String result = "";
		String url = httpUrl + "user/delGoodsRecordsImg";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_imgs_id", user_goods_records_imgs_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts the record id under user_goods_records_id.
	 */
	public String delGoodsRecords(String user_goods_records_id){
		String result = "";
		String url = httpUrl + "user/delGoodsRecords";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * experience is sent as free text with the user_goods_id.
	 */
	public String setGoodsHarvest(String user_goods_id,String experience){
		String result = "";
		String url = httpUrl + "user/setGoodsHarvest";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		params.add(new BasicNameValuePair("experience", experience));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Posts the content text for one user_goods_id.
	 */
	public String  setGoodsRecords(String user_goods_id,String content){
		String result = "";
		String url = httpUrl + "user/setGoodsRecords";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		params.add(new BasicNameValuePair("content", content));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Unlike the form posts, the id goes into a Map, and the file paths go into a separate list.
	 * Both are handed to postImgs with the context. The list is passed as given; an empty or null
	 * list is not checked here.
	 */
	public String upGoodsRecordsImg(String user_goods_records_id,
			List<String> uploadFilePahtList, Context context){
		String result = "";
		String url = httpUrl + "user/upGoodsRecordsImg";
		Map<String,String> params = new HashMap<String, String>();
		params.put("user_goods_records_id", user_goods_records_id);
		try {
			result = myHttp.postImgs(url, params,uploadFilePahtList, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * started is sent as a string, so callers format it themselves.
	 */
	public String setGoods(String goods_id, String started){
		String result = "";
		String url = httpUrl + "user/setGoods";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", goods_id));
		params.add(new BasicNameValuePair("started", started));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts alias for the given user_goods_id.
	 */
	public String setGoodsAlias(String user_goods_id,String alias){
		String result = "";
		String url = httpUrl + "user/setGoodsAlias";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		params.add(new BasicNameValuePair("alias", alias));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts share_msg for the given user_goods_id; delGoodsShare is the matching removal call.
	 */
	public String setGoodsShare(String user_goods_id,String share_msg){
		String result = "";
		String url = httpUrl + "user/setGoodsShare";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		params.add(new BasicNameValuePair("share_msg", share_msg));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts under user/setIssue. The text-only setQuestion overload below also uses the key
	 * question, but it posts to user/setQuestion.
	 */
	public String setIssue(String question){
		String result = "";
		String url = httpUrl + "user/setIssue";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("question", question));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	/**
	 * Posts only the record id; no praise value is sent.
	 */
	public String setGoodsRecordsPraise(String user_goods_records_id){
		String result = "";
		String url = httpUrl + "user/setGoodsRecordsPraise";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * parent_id is always included, even when the comment has no parent; whatever value the caller
	 * passes is sent as is.
	 */
	public String setGoodsRecordsComment(String user_goods_records_id,String comments,String parent_id){
		String result = "";
		String url = httpUrl + "user/setGoodsRecordsComment";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		params.add(new BasicNameValuePair("comments", comments));
		params.add(new BasicNameValuePair("parent_id", parent_id));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A read done over POST: keyword and offset go in as form pairs. offset is a string, so a page
	 * start of 20 is passed as "20".
	 */
	public String getQuestions(String keyword,String offset){
		String result = "";
		String url = httpUrl + "user/getQuestions";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keyword", keyword));
		params.add(new BasicNameValuePair("offset", offset));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts question_id to fetch one question.
	 */
	public String getQuestion(String question_id){
		String result = "";
		String url = httpUrl + "user/getQuestion";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("question_id", question_id));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The pairs follow the same layout as setGoodsRecordsComment: target id, parent_id, then the
	 * text.
	 */
	public String setQuestionReply(String question_id,String parent_id,String reply){
		String result = "";
		String url = httpUrl + "user/setQuestionReply";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("question_id", question_id));
		params.add(new BasicNameValuePair("parent_id", parent_id));
		params.add(new BasicNameValuePair("reply", reply));

		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The image overload puts question into a Map and sends it with the image through postImg. The
	 * text-only overload below posts a form pair to the same path.
	 */
	public String setQuestion(String question,String image,Context context){
		String result = "";
		String url = httpUrl + "user/setQuestion";

		Map<String,String> params = new HashMap<String, String>();
		params.put("question", question);
		try {
			result = myHttp.postImg(url, params,image,context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Used when there is no image; no context is needed because postHttp is called directly.
	 */
	public String setQuestion(String question){
		String result = "";
		String url = httpUrl + "user/setQuestion";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("question", question));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts the record id to mark its comments as read.
	 */
	public String setCommentsRead(String user_goods_records_id){
		String result = "";
		String url = httpUrl + "user/setCommentsRead";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Marks the replies of one question as read, keyed by question_id.
	 */
	public String setReplyRead(String question_id){
		String result = "";
		String url = httpUrl + "user/setReplyRead";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("question_id", question_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts a single content_id.
	 */
	public String setUserContent(String content_id){
		String result = "";
		String url = httpUrl + "user/setUserContent";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("content_id", content_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetching a profile also goes over POST, with other_id as the key.
	 */
	public String getUserData(String other_id){
		String result = "";
		String url = httpUrl + "user/getUserData";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("other_id", other_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getMessages(){
		String result = "";
		String url = httpUrl + "user/getMessages";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Acts on one message by message_id.
	 */
	public String setMessageRead(String message_id){
		String result = "";
		String url = httpUrl + "user/setMessageRead";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id", message_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Uses the same message_id key as setMessageRead, but posts to the delete path.
	 */
	public String delMessage(String message_id){
		String result = "";
		String url = httpUrl + "user/delMessage";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message_id", message_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts other_id, like getUserData.
	 */
	public String getUserContents(String other_id){
		String result = "";
		String url = httpUrl + "user/getUserContents";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("other_id", other_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * is_fans is passed through as a string; its accepted values are set by the server.
	 */
	public String getUserFans(String is_fans){
		String result = "";
		String url = httpUrl + "user/getUserFans";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("is_fans", is_fans));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts to_id, the same key delUserFans uses.
	 */
	public String setUserRemind(String to_id){
		String result = "";
		String url = httpUrl + "user/setUserRemind";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("to_id", to_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The first endpoint under goods/; the path prefix changes, but the base URL and the error
	 * handling stay the same.
	 */
	public String getUserGoods(String other_id){
		String result = "";
		String url = httpUrl + "goods/getUserGoods";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("other_id", other_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * goods_id and days are both sent as strings; compare getWaterTips, which takes days as an
	 * int.
	 */
	public String getGoodsTips(String goods_id,String days){
		String result = "";
		String url = httpUrl + "goods/getGoodsTips";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", goods_id));
		params.add(new BasicNameValuePair("days", days));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Posts user_goods_id to list the records of one item.
	 */
	public String getGoodsRecords(String user_goods_id){
		String result = "";
		String url = httpUrl + "goods/getGoodsRecords";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keyed by user_goods_records_id.
	 */
	public String getGoodsRecordsComments(String user_goods_records_id){
		String result = "";
		String url = httpUrl + "goods/getGoodsRecordsComments";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends four pairs in a fixed order: is_all, is_share, other_id and offset. None is optional
	 * here, so callers must supply each one.
	 */
	public String getGoodsHarvest(String is_all,String is_share,String other_id,String offset){
		String result = "";
		String url = httpUrl + "goods/getGoodsHarvest";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("is_all", is_all));
		params.add(new BasicNameValuePair("is_share", is_share));
		params.add(new BasicNameValuePair("other_id", other_id));
		params.add(new BasicNameValuePair("offset", offset));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lives under user/ although the goods reads around it use goods/; the matching setter is
	 * setGoodsShare.
	 */
	public String delGoodsShare(String user_goods_id){
		String result = "";
		String url = httpUrl + "user/delGoodsShare";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters under goods/.
	 */
	public String getUnread(){
		String result = "";
		String url = httpUrl + "goods/getUnread";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Singular form of getGoodsRecords: fetches one record by its own id rather than all records
	 * of an item.
	 */
	public String getGoodsRecord(String user_goods_records_id){
		String result = "";
		String url = httpUrl + "goods/getGoodsRecord";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_records_id", user_goods_records_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * is_fans and offset are sent as form pairs, with the same string offset convention as
	 * getQuestions.
	 */
	public String getAllGoodsRecords(String is_fans,String offset){
		String result = "";
		String url = httpUrl + "goods/getAllGoodsRecords";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("is_fans", is_fans));
		params.add(new BasicNameValuePair("offset", offset));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The first endpoint under index/. parent_id picks the level of areas to list.
	 */
	public String getAreas(String parent_id){
		String result = "";
		String url = httpUrl + "index/getAreas";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("parent_id", parent_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getGoods(){
		String result = "";
		String url = httpUrl + "index/getGoods";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lists everything with a GET, whereas getBaike below fetches one entry by goods_id over POST.
	 */
	public String getBaikes(){
		String result = "";
		String url = httpUrl + "index/getBaikes";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts goods_id.
	 */
	public String getBaike(String goods_id){
		String result = "";
		String url = httpUrl + "index/getBaike";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", goods_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getFaqs(){
		String result = "";
		String url = httpUrl + "index/getFaqs";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters; its results supply category_id for getContents.
	 */
	public String getCategories(){
		String result = "";
		String url = httpUrl + "index/getCategories";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getSpecials(){
		String result = "";
		String url = httpUrl + "index/getSpecials";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Targets index/getRecommends, which has the same last segment as getRecommends but sits under
	 * index/.
	 */
	public String getIndexRecommends(){
		String result = "";
		String url = httpUrl + "index/getRecommends";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts category_id.
	 */
	public String getContents(String category_id){
		String result = "";
		String url = httpUrl + "index/getContents";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category_id", category_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Removes records per item by user_goods_id instead of by record id, as delGoodsRecords does.
	 */
	public String delGoodsRecordsAll(String user_goods_id){
		String result = "";
		String url = httpUrl + "user/delGoodsRecordsAll";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_goods_id", user_goods_id));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * The coupon string is posted as given.
	 */
	public String setUserCoupon(String coupon){
		String result = "";
		String url = httpUrl + "user/setUserCoupon";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("coupon", coupon));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts a mobile number under the key mobile, the same key the account calls use.
	 */
	public String setUserRecommend(String mobile){
		String result = "";
		String url = httpUrl + "user/setUserRecommend";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getUserCoupons(){
		String result = "";
		String url = httpUrl + "user/getUserCoupons";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * page_id is turned into text by concatenating with an empty string, so 12 becomes "12". The
	 * device id is built as in register, but no push token is sent.
	 */
	public String logAccess(int page_id,Context context){
		String result = "";
		String url = httpUrl+"index/logAccess";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page_id", page_id + ""));
		DeviceUuidFactory uuid = new DeviceUuidFactory(context);
		params.add(new BasicNameValuePair("deviceid", uuid.getDeviceUuid().toString()));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * GET under user/, unlike the other index-named reads, which live under index/.
	 */
	public String getIndexReminds(){
		String result = "";
		String url = httpUrl + "user/getIndexReminds";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * season and days are ints converted the same way, so season 2 and days 30 are sent as "2" and
	 * "30".
	 */
	public String getWaterTips(String goods_id,int season,int days){
		String result = "";
		String url = httpUrl + "user/getWaterTips";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", goods_id));
		params.add(new BasicNameValuePair("season", season+""));
		params.add(new BasicNameValuePair("days", days+""));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * position is sent as text, so position 1 becomes "1".
	 */
	public String getAds(int position){
		String result = "";
		String url = httpUrl + "index/getAds";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("position", position+""));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * GET with no parameters.
	 */
	public String getLanding(){
		String result = "";
		String url = httpUrl + "index/getLanding";
		try {
			result = myHttp.getHttp(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * target is converted from int to text the same way, so 3 is sent as "3".
	 */
	public String setUserShared(int target){
		String result = "";
		String url = httpUrl + "user/setUserShared";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("target", target+""));
		try {
			result = myHttp.postHttp(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
