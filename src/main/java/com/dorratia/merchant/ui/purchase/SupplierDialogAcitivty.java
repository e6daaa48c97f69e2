/*
 * Runs a one-to-one chat screen on the Easemob chat SDK with a peer taken from the launching
 * intent: a grab order, a chat record, a supplier or a member. onCreate wires the views. setUpView
 * then either logs in to the chat server, when the "huanxin" preference flag "sucess" is empty,
 * and runs initDate after the login succeeds, or registers a connection listener and runs initDate
 * at once. initDate resolves the peer's uid, id, name and avatar, builds the adapter over the
 * local conversation and registers a receiver for new-message broadcasts. Each send method builds
 * an EMMessage whose "key" attribute holds a JSON of sender, receiver and bill fields, adds it to
 * the conversation and scrolls the list. The fields type, msg, imageStrUrl and voiceUrl are shared
 * state that the sends set and addCharrecord reads.
 */
package com.dorratia.merchant.ui.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorratia.merchant.R;
import com.dorratia.merchant.adapter.ChatMessageAdapter;
import com.dorratia.merchant.http.ApiCaller;
import com.dorratia.merchant.http.DefaultHttpCallback;
import com.dorratia.merchant.http.RequestEntity;
import com.dorratia.merchant.huanxin.util.VoicePlayClickListener;
import com.dorratia.merchant.image.util.ImageUtil;
import com.dorratia.merchant.model.Charrecord;
import com.dorratia.merchant.model.GetSendOrder;
import com.dorratia.merchant.model.Login;
import com.dorratia.merchant.model.Member;
import com.dorratia.merchant.model.Membercar;
import com.dorratia.merchant.model.SupplierList;
import com.dorratia.merchant.ui.BaiduMapActivity;
import com.dorratia.merchant.ui.customer.CarCasesActivity;
import com.dorratia.merchant.ui.sharepreferences.util.PreferencesUtils;
import com.dorratia.merchant.util.CommonUtil;
import com.dorratia.merchant.util.DialogUtil;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.KeyBoardUtil;
import com.dorratia.merchant.util.LogFactory;
import com.dorratia.merchant.util.MyDialog;
import com.dorratia.merchant.util.MyDialog.DialogItemClickListener;
import com.dorratia.merchant.util.StringUtil;
import com.dorratia.merchant.util.ToastUtil;
import com.dorratia.merchant.view.AppContext;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*****
 * 选择供应商时的发送对话框
 */
public class SupplierDialogAcitivty extends Activity implements
		OnClickListener {
	TextView tvTitle;
	RelativeLayout rlCard;
	EditText et_editor;
	Button btn_voice, btn_press;
	Button btn_keyboard;
	Button btnSend;
	ListView lvDialog;
	ChatMessageAdapter chatMessageAdapter;
	LinearLayout ll_bottom2;
	String grab = "";// 是否是来自抢单的信息
	String tochatUid = "";// 被发消息人的uid
	String tochatid = "";// 被发消息人的id
	String tochatname = "";
	String billid = "1";// 单号
	String billtype = "1";// 单据类型
	String type = "";// 消息的展示样式，1为系统信息
	String imageStrUrl = "";// 存储图片的地址
	String voiceUrl = "";// 存储语音的地址
	Login userInfo;
	GetSendOrder getSendOrder;
	String msg;// 输入的内容
	private NewMessageBroadcastReceiver receiver;
	private MyConnectionListener connectionListener;
	ImageView micImage;
	private Drawable[] micImages;
	/**
	 * Set to 0 while the finger is dragged above the talk button, which freezes the mic animation
	 * on the cancel image.
	 */
	private int needListener = 1;// 是否更新录音动画
	public String playMsgId;

	/**
	 * Null until initDate runs; every send method adds to it, so sends before initDate succeeds
	 * fail into their catch blocks.
	 */
	private EMConversation conversation;
	/**
	 * onActivityResult treats request code 0 as camera and 1 as album, so the map result uses 4 to
	 * stay distinct.
	 */
	private static final int REQUEST_CODE_MAP = 4;
	private Button btnMore;
	RelativeLayout rlyUploadImage;
	String imagePath;// 上传图片地址
	String oppositeUrl;
	String myPhotoUrl;
	AlertDialog.Builder conflictBuilder;
	PreferencesUtils preferencesUtils;
	String SupplyName;
	/**
	 * Click counter for btn_more. Even values show ll_bottom2 and odd values hide it, so taps
	 * alternate: 0 shows, 1 hides, 2 shows.
	 */
	int i = 0;
	/**
	 * Set by showConflictDialog and dismissed by the login success callback after a re-login.
	 */
	Dialog conFlitdialog = null;

	/**
	 * init must run before setUpView, because setUpView reads userInfo and the views that init
	 * fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_supplier_diaolog);
		init();
		setUpView();
	}

	/**
	 * Loads the logged-in user and binds the views. If the stored Login cannot be read, the
	 * failure is logged and userInfo stays null.
	 */
	private void init() {
		preferencesUtils = new PreferencesUtils(this);
		try {
			// This local instance serves only this read; the field instance set above is the one
			// later used to save the login flag.
			PreferencesUtils preferencesUtils = new PreferencesUtils(this);
			userInfo = (Login) preferencesUtils
					.getObjectFromSp(Login.class);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
		}
		// Six mic frames; micImageHandler picks one as msg.what modulo the array length.
		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.mica),
				getResources().getDrawable(R.drawable.micb),
				getResources().getDrawable(R.drawable.micc),
				getResources().getDrawable(R.drawable.micd),
				getResources().getDrawable(R.drawable.mice),
				getResources().getDrawable(R.drawable.micf) };
		// 页面上展示的语音和键盘界面
		RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		lvDialog = (ListView) findViewById(R.id.lv_dialog);
		ll_bottom2 = (LinearLayout) findViewById(R.id.ll_bottom2);
		// The recorder is handed micImageHandler, whose handleMessage draws the frame for each
		// message it receives.
		voiceRecorder = new VoiceRecorder(micImageHandler);
		btn_keyboard = (Button) findViewById(R.id.btn_keyboard);
		btn_keyboard.setOnClickListener(this);
		btn_press = (Button) findViewById(R.id.btn_press);
		btn_press.setOnClickListener(this);
		btn_voice = (Button) findViewById(R.id.btn_voice);
		btn_voice.setOnClickListener(this);
		et_editor = (EditText) findViewById(R.id.et_editor);
		et_editor.addTextChangedListener(mTextWatcher);
		micImage = (ImageView) findViewById(R.id.mic_image);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		rlyUploadImage = (RelativeLayout) findViewById(R.id.rl_upload_image);
		rlyUploadImage.setOnClickListener(this);
		// btn_press also has a click listener, but its touch listener drives press-to-talk
		// recording.
		btn_press.setOnTouchListener(new PressToSpeakListen());
		btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(this);
		RelativeLayout rlMyPosition = (RelativeLayout) findViewById(R.id.rl_my_position);
		rlMyPosition.setOnClickListener(this);
		// 车辆档案
		rlCard = (RelativeLayout) findViewById(R.id.rl_card);
		rlCard.setOnClickListener(this);

	}

	/**
	 * Chooses between logging in first and going straight to initDate, based on the stored login
	 * flag.
	 */
	private void setUpView() {
		// 登陆到环信服务器
		SharedPreferences shared = this.getSharedPreferences("huanxin", 0);
		// An empty flag means no successful login has been recorded. loginHuanxin writes "1" on
		// success, and it is cleared on login error or when the conflict dialog is cancelled.
		String loginHuainTag = shared.getString("sucess", "");
		if (StringUtil.isEmpty(loginHuainTag)) {
			if (userInfo != null) {
				// Logs out before a fresh login; in this branch initDate runs later, from the
				// login success callback.
				EMChatManager.getInstance().logout();
				loginHuanxin(userInfo.uid);
			}
		} else {
			// 注册到监听事件
			try {
				connectionListener = new MyConnectionListener();
				EMChatManager.getInstance().addConnectionListener(
						connectionListener);
			} catch (Exception e) {
				// 重登
				EMChatManager.getInstance().logout();
				// In this path initDate also runs again from the login callback; the receiver ==
				// null check in initDate keeps a single receiver registered.
				loginHuanxin(userInfo.uid);
			}
			initDate();
		}
	}

	/** 设置上下文其他的组件 */
	private void initDate() {
		// Fills the peer fields from the intent extras, then builds the chat list. If several
		// extras are present, each later block overwrites the earlier one.
		Charrecord charrecord = null;
		SupplierList supplierList = null;
		Member member = null;
		Intent intent = getIntent();
		if (intent != null) {
			grab = intent.getStringExtra("grab");
			getSendOrder = (GetSendOrder) intent
					.getSerializableExtra("getSendOrder");
			charrecord = (Charrecord) intent
					.getSerializableExtra("charrecord");
			supplierList = (SupplierList) intent
					.getSerializableExtra("supplierList");
			member = (Member) intent.getSerializableExtra("member");
			SupplyName = intent.getStringExtra("SupplyName");
			// The car-card entry is hidden by default; only the supplier block below shows it.
			rlCard.setVisibility(View.GONE);
		}
		// 抢单
		if (grab != null && !StringUtil.isEmpty(grab)) {
			LogFactory.createLog().i(getSendOrder);
			tochatUid = getSendOrder.uid;
			tochatname = getSendOrder.ycbusername;
			tochatid = getSendOrder.id;
			billtype = "1";
			billid = getSendOrder.billid;
			type = "1";
			oppositeUrl = getSendOrder.imgurl;
			rlCard.setVisibility(View.GONE);
		}
		// 发送记录
		if (charrecord != null) {
			tochatUid = charrecord.uid;
			tochatname = charrecord.name;
			tochatid = charrecord.id;
			oppositeUrl = charrecord.faceimgurl;
		}
		// 供应商
		if (supplierList != null) {
			// For a supplier the chat uid is the supplier's xpartsid and no avatar URL is used.
			tochatUid = supplierList.xpartsid;
			tochatname = supplierList.suppliername;
			tochatid = supplierList.id;
			oppositeUrl = "";
			rlCard.setVisibility(View.VISIBLE);
		}
		// 联系人
		if (member != null) {
			tochatUid = member.uid;
			tochatname = member.name;
			tochatid = member.id;
			oppositeUrl = member.faceimgurl;
			rlCard.setVisibility(View.GONE);
		}
		try {
			// 获取聊天记录
			conversation = EMChatManager.getInstance().getConversation(
					tochatUid);
			// 获取该会话的所有消息
			List<EMMessage> messages = conversation.getAllMessages();
			LogFactory.createLog().i(messages);
			tvTitle.setText(tochatname);
			LogFactory.createLog().i(oppositeUrl);
			chatMessageAdapter = new ChatMessageAdapter(this, tochatUid, 1,
					oppositeUrl, userInfo.faceimgurl);
			// The grab request is posted only after the adapter exists, since its success callback
			// adds a message and refreshes the adapter.
			if (grab != null && !StringUtil.isEmpty(grab)) {
				setGrabOrder();
			}
			lvDialog.setAdapter(chatMessageAdapter);
			// Scrolls to the last message by selecting the adapter count.
			lvDialog.setSelection(chatMessageAdapter.getCount());
			if (receiver == null) {
				receiver = new NewMessageBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter(EMChatManager
						.getInstance().getNewMessageBroadcastAction());
				// The receiver aborts each broadcast it gets, so this priority decides which
				// receivers see new messages before it stops them.
				intentFilter.setPriority(5);
				registerReceiver(receiver, intentFilter);
			}
		} catch (Exception e) {
			// Any failure here, for example a null userInfo, is only logged and can leave the
			// adapter and receiver unset.
			LogFactory.createLog().e(e);
		}
	}

	/** 抢单操作 */
	private void setGrabOrder() {
		// Posts the grab order with its id and the user's company id. If userInfo is null the map
		// stays empty and the request is still sent. The success callback adds the system message
		// and saves the chat record.
		ApiCaller apiCaller = new ApiCaller(new SetGrabOrderHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		if (userInfo != null) {
			textFields.put("graborderid", getSendOrder.id);
			textFields.put("companyid", userInfo.companyid);
		}
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/SetGrabOrder", 1,
				textFields);
		apiCaller.call(entity, this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches clicks for every view init registered; each send case sets type to "2" first
		// so the message JSON carries it.
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_send:
			type = "2";
			msg = et_editor.getText().toString();
			sendText(msg);
			// Clears the media URLs after a text send, so the shared fields read by addCharrecord
			// describe a text message.
			imageStrUrl = "";
			voiceUrl = "";
			break;
		// 键盘展现图片
		case R.id.btn_keyboard:
			et_editor.setVisibility(View.VISIBLE);
			btn_press.setVisibility(View.GONE);
			btn_keyboard.setVisibility(View.GONE);
			btn_voice.setVisibility(View.VISIBLE);
			break;
		// 语音展现图片
		case R.id.btn_voice:
			// Hides the soft keyboard before swapping the editor for the press-to-talk button.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			et_editor.setVisibility(View.GONE);
			btn_press.setVisibility(View.VISIBLE);
			btn_keyboard.setVisibility(View.VISIBLE);
			btn_voice.setVisibility(View.GONE);
			break;
		case R.id.btn_more:
			if (i % 2 == 0) {
				ll_bottom2.setVisibility(View.VISIBLE);
				i++;
			} else {
				ll_bottom2.setVisibility(View.GONE);
				i++;
			}
			break;
		case R.id.rl_upload_image:
			// Offers camera or album. The camera path saves imagePath so onActivityResult can send
			// that file under request code 0.
			MyDialog.ShowDialog(SupplierDialogAcitivty.this, "请选择",
					new String[] { "拍照", "相册" }, new DialogItemClickListener() {

						@Override
						public void confirm(String data) {
							if (data == "拍照") {
								// A file name built from the current milliseconds gives each photo
								// its own name.
								String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								imagePath = ImageUtil.takePhoto(
										SupplierDialogAcitivty.this, fileName);
							} else if (data == "相册") {
								ImageUtil.choosePhoto(SupplierDialogAcitivty.this);
							}
						}
					});
			break;
		case R.id.rl_my_position:
			// The map screen returns latitude, longitude and address, which are handled under
			// REQUEST_CODE_MAP.
			Intent it = new Intent(this, BaiduMapActivity.class);
			startActivityForResult(it, REQUEST_CODE_MAP);
			break;
		case R.id.rl_card:
			Intent CarCaseIntent = new Intent(this, CarCasesActivity.class);
			startActivity(CarCaseIntent);
			break;
		case R.id.rl_hourse:
			Intent intent = new Intent(this,
					SupplierCard.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/*************************************************
	 * 消息的发送相关操作
	 **************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled camera or picker, sends nothing.
		if (resultCode == RESULT_OK) {
			// 拍照
			if (requestCode == 0) {
				type = "2";
				// The camera path uses the imagePath saved in onClick rather than the returned
				// intent.
				sendPicture(imagePath);
			}
			// 相册
			else if (requestCode == 1) {
				if (data != null) {
					// The album result carries a content URI that must be turned into a file path
					// before ImageMessageBody can read it.
					Uri selectedImage = data.getData();
					String pathStr = ImageUtil.uriConverToPath(this,
							selectedImage);
					type = "2";
					sendPicture(pathStr);
				}
			}
			// 发送地图
			else if (requestCode == REQUEST_CODE_MAP) {
				// Coordinates default to 0 when missing; a null or empty address shows a toast and
				// sends nothing.
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String locationAddress = data.getStringExtra("address");
				if (locationAddress != null && !locationAddress.equals("")) {
					type = "2";
					sendLocationMsg(latitude, longitude, "", locationAddress);
				} else {
					String st = getResources().getString(
							R.string.unable_to_get_loaction);
					Toast.makeText(this, st, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 地图消息的发送
	 * 
	 * @param latitude
	 * @param longitude
	 * @param imagePath
	 * @param locationAddress
	 */
	private void sendLocationMsg(double latitude, double longitude,
			String imagePath, String locationAddress) {
		// Builds a location message with an empty msgex. Only JSONException is caught here, unlike
		// the other send methods.
		try {
			EMMessage message = EMMessage.createSendMessage(Type.LOCATION);
			LocationMessageBody locBody = new LocationMessageBody(
					locationAddress, latitude, longitude);
			message.addBody(locBody);
			message.setReceipt(tochatUid);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", userInfo.uid);
			jsonObject.put("fromid", userInfo.id);
			jsonObject.put("fromname", userInfo.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);
			// 把信息封装进message中
			message.setAttribute("key", jsonObject.toString());
			conversation.addMessage(message);
			// Uses notifyDataSetChanged, whereas the other sends call the adapter's refresh.
			chatMessageAdapter.notifyDataSetChanged();
			lvDialog.setSelection(lvDialog.getCount() - 1);

			// RESULT_OK tells the calling screen that at least one message was added.
			setResult(RESULT_OK);

		} catch (JSONException e) {
			LogFactory.createLog().e(e);
		}

	}

	private void sendText(String content) {
		// Empty text adds nothing; the send button is shown only while the editor holds text (see
		// mTextWatcher).
		if (content.length() > 0) {
			try {
				EMMessage message = EMMessage.createSendMessage(Type.TXT);

				TextMessageBody txtBody = new TextMessageBody(content);
				message.addBody(txtBody);
				JSONObject jsonObject = new JSONObject();
				// Unlike the media messages, msgex here carries the typed text.
				jsonObject.put("msgex", content);
				jsonObject.put("carmodellicense", "");
				jsonObject.put("type", type);
				jsonObject.put("fromuid", userInfo.uid);
				jsonObject.put("fromid", userInfo.id);
				jsonObject.put("fromname", userInfo.name);
				jsonObject.put("touid", tochatUid);
				jsonObject.put("toid", tochatid);
				jsonObject.put("toname", tochatname);
				jsonObject.put("billtype", billtype);
				jsonObject.put("billid", billid);
				String jsonStr = jsonObject.toString();
				LogFactory.createLog().i(jsonStr);
				message.setAttribute("key", jsonObject.toString());
				message.setReceipt(tochatUid);
				conversation.addMessage(message);
				chatMessageAdapter.refresh();
				lvDialog.setSelection(lvDialog.getCount() - 1);
				setResult(RESULT_OK);
				// Clearing the editor makes mTextWatcher hide the send button and show the more
				// button again.
				et_editor.setText("");
				KeyBoardUtil.hideSoftInput(this);

			} catch (Exception e) {
				LogFactory.createLog().e(e);
				Toast.makeText(SupplierDialogAcitivty.this, "发送失败",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/*********************
	 * 创建图片类型的消息
	 * 
	 * @param filePath
	 ***********/
	private void sendPicture(final String filePath) {
		try {
			EMMessage message = EMMessage.createSendMessage(Type.IMAGE);
			message.setReceipt(tochatUid);
			// The image body is built from the local file path; a bad path goes to the catch
			// block, which shows a "send failed" toast.
			ImageMessageBody body = new ImageMessageBody(new File(filePath));
			message.addBody(body);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", userInfo.uid);
			jsonObject.put("fromid", userInfo.id);
			jsonObject.put("fromname", userInfo.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);
			// Only the local URL is known at this point, so the JSON stores it under imageurl.
			jsonObject.put("imageurl", body.getLocalUrl());
			message.setAttribute("key", jsonObject.toString());
			conversation.addMessage(message);
			chatMessageAdapter.refresh();
			lvDialog.setSelection(lvDialog.getCount() - 1);
			setResult(RESULT_OK);
			msg = "";
			// Keeps the body's remote URL in imageStrUrl and clears msg and voiceUrl, so the
			// shared fields describe an image message.
			imageStrUrl = body.getRemoteUrl();
			voiceUrl = "";
		} catch (Exception e) {
			LogFactory.createLog().e(e);
			Toast.makeText(SupplierDialogAcitivty.this, "发送失败",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 发送语音
	 * 
	 * @param filePath
	 * @param fileName
	 * @param length
	 * @param isResend
	 */
	private void sendVoice(String filePath, String fileName, String length,
			boolean isResend) {
		// A missing recording file returns silently without a toast.
		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			final EMMessage message = EMMessage.createSendMessage(Type.VOICE);
			message.setReceipt(tochatUid);
			// length comes from Integer.toString in PressToSpeakListen, so it parses back to the
			// recorded length.
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
			message.addBody(body);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", userInfo.uid);
			jsonObject.put("fromid", userInfo.id);
			jsonObject.put("fromname", userInfo.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);
			// The remote URL is stored both in the JSON and in the shared voiceUrl field.
			voiceUrl = body.getRemoteUrl();
			jsonObject.put("voiceurl", voiceUrl);
			message.setAttribute("key", jsonObject.toString());
			conversation.addMessage(message);
			chatMessageAdapter.refresh();
			lvDialog.setSelection(lvDialog.getCount() - 1);
			setResult(RESULT_OK);
		} catch (Exception e) {
			LogFactory.createLog().e(e);
			Toast.makeText(SupplierDialogAcitivty.this, "发送失败",
					Toast.LENGTH_SHORT).show();
		}

	}

	/********************
	 * 保存聊天记录
	 *************/
	private void addCharrecord() {
		// Posts a chat record built from the shared fields to the server. The result is only
		// logged by AddCharrecordHttpListener.
		ApiCaller apiCaller = new ApiCaller(new AddCharrecordHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("fromuid", userInfo.uid);
		textFields.put("fromid", userInfo.id);
		textFields.put("fromname", userInfo.name);
		textFields.put("touid", tochatUid);

		textFields.put("toid", tochatid);
		textFields.put("toname", tochatname);
		textFields.put("type", type);
		textFields.put("billtype", billtype);
		textFields.put("billid", billid);
		// On the first call after a grab, msgex is the fixed "grab succeeded" text and grab is
		// cleared, so any later call sends msg instead.
		if (getSendOrder != null && !StringUtil.isEmpty(grab)) {
			textFields.put("msgex", "抢单成功");
			grab = "";
		} else {
			textFields.put("msgex", msg);
		}
		textFields.put("imageurl", imageStrUrl);
		textFields.put("voiceurl", voiceUrl);
		textFields.put("carmodellicense", "");
		LogFactory.createLog().i("AddCharrecord-->" + textFields);
		RequestEntity entity = new RequestEntity(
				"http://merchant-api.example:10000/CommercialService.asmx/AddCharrecord", 1,
				textFields);
		apiCaller.call(entity, this);
	}

	/********************** 语音操作相关 ***************************************************************/
	private VoiceRecorder voiceRecorder;

	/**
	 * 当按下发送语音按钮时，播放的图片动画
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While the finger is above the button, level updates are ignored so the cancel image
			// stays visible.
			if (needListener == 0) {
				return;
			}
			// For example, what = 8 gives 8 % 6 = 2, so the third frame (micc) is drawn.
			int index = msg.what % micImages.length;
			micImage.setImageDrawable(micImages[index]);
		}

	};

	/**
	 * Press-to-talk: down starts recording, dragging above the button's top edge marks cancel, and
	 * up either sends or discards.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recording is refused without an SD card; returning false lets the button get no
				// further events for this gesture.
				if (!CommonUtil.isExitsSdcard()) {
					Toast.makeText(SupplierDialogAcitivty.this,
							"发送语音需要sdcard支持！", 0).show();
					return false;
				}
				try {
					v.setPressed(true);
					// Any voice message that is playing is stopped before recording starts.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();
					micImage.setImageResource(R.drawable.mica);
					micImage.setVisibility(View.VISIBLE);
					voiceRecorder.startRecording(null, tochatname,
							getApplicationContext());// 录制语音
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null) {
						voiceRecorder.discardRecording();// 丢弃语音
					}
					micImage.setVisibility(View.INVISIBLE);
					Toast.makeText(SupplierDialogAcitivty.this,
							R.string.recoding_fail, 0).show();
					return false;
				}
				// Returning true keeps the MOVE and UP events coming to this listener.
				return true;
			case MotionEvent.ACTION_MOVE:
				// 手指滑动，如果手指滑动范围超过一定值，就是说明用户取消发送
				if (event.getY() < 0) {
					needListener = 0;
					micImage.setImageResource(R.drawable.cancel);
				} else {
					needListener = 1;
					micImage.setImageResource(R.drawable.mica);
				}
				return true;
			case MotionEvent.ACTION_UP:// 发送
				v.setPressed(false);
				micImage.setVisibility(View.INVISIBLE);
				// 监听是否取消发送语音
				if (event.getY() < 0) {
					if (voiceRecorder != null) {
						voiceRecorder.discardRecording();
					}

				} else {
					try {
						int length = voiceRecorder.stopRecoding();
						// Only a positive length is sent. The other codes show toasts: -1011 has
						// its own message and the rest count as too short.
						if (length > 0) {
							// 语音发送成功执行
							type = "2";
							sendVoice(voiceRecorder.getVoiceFilePath(),
									voiceRecorder.getVoiceFileName(tochatUid),
									Integer.toString(length), false);
						} else if (length == -1011) {
							Toast.makeText(getApplicationContext(), "无录音权限",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "录音时间太短",
									Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SupplierDialogAcitivty.this,
								"发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			// Any other action, such as a cancelled gesture, hides the mic and discards the
			// recording.
			default:
				micImage.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}
				return false;
			}
		}
	}

	/**
	 * onTextChanged keeps the latest text in temp, and afterTextChanged reads it to show send when
	 * there is text or more when empty.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (temp.length() > 0) {
				btnSend.setVisibility(View.VISIBLE);
				btnMore.setVisibility(View.GONE);
			} else if (temp.length() == 0) {
				btnSend.setVisibility(View.GONE);
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SupplierDialogAcitivty");
		MobclickAgent.onResume(this);
		// A Membercar left in AppContext under "carcase2" is sent once, then the key is set to
		// null so the next resume does not send it again.
		Object object = AppContext.getInstance().get("carcase2");
		if (object != null && object instanceof Membercar) {
			Membercar membercar = (Membercar) object;
			sendCarcaseMessage(membercar);
			AppContext.getInstance().put("carcase2", null);
		}
	}

	/*********** 发送车档案的操作 **************/
	private void sendCarcaseMessage(Membercar membercar) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgex", "您发送了一份车辆档案");
			jsonObject.put("type", "8");
			jsonObject.put("membercar",
					JsonUtil.changeNotArrayDateToJson(membercar));
			jsonObject.put("fromuid", tochatUid);
			jsonObject.put("fromid", tochatid);
			jsonObject.put("fromname", tochatname);
			jsonObject.put("touid", userInfo.uid);
			jsonObject.put("toid", userInfo.id);
			jsonObject.put("toname", userInfo.name);
			EMMessage message = EMMessage.createSendMessage(Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(
					jsonObject.getString("msgex"));
			message.addBody(txtBody);
			message.setAttribute("key", jsonObject.toString());
			message.setReceipt(tochatUid);
			conversation.addMessage(message);
			lvDialog.setSelection(lvDialog.getCount() - 1);
			chatMessageAdapter.refresh();
		} catch (JSONException e) {
			LogFactory.createLog().i("supplierdialog->>" + e);
			e.printStackTrace();
		}
	}

	/*********** 抢单系统发送消息 **********/
	private void sendSysytemMessage() {
		// Adds the grab order's own text, image, voice and question type as a type "1" message. As
		// in sendCarcaseMessage, the sender fields hold the peer.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgex", getSendOrder.msgex);
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", "1");
			jsonObject.put("fromuid", tochatUid);
			jsonObject.put("fromid", tochatid);
			jsonObject.put("fromname", tochatname);
			jsonObject.put("touid", userInfo.uid);
			jsonObject.put("toid", userInfo.id);
			jsonObject.put("toname", userInfo.name);
			// billtype is put as the number 1 here, whereas other messages use the string field.
			jsonObject.put("billtype", 1);
			jsonObject.put("billid", billid);
			jsonObject.put("imageurl", getSendOrder.imgurl);
			jsonObject.put("questiontype", getSendOrder.questiontype);
			jsonObject.put("voiceurl", getSendOrder.voiceurl);
			// 创建一条消息
			EMMessage message = EMMessage.createSendMessage(Type.TXT);
			TextMessageBody txtBody = new TextMessageBody(getSendOrder.msgex);
			message.addBody(txtBody);
			message.setAttribute("key", jsonObject.toString());
			message.setReceipt(tochatUid);
			conversation.addMessage(message);
			lvDialog.setSelection(lvDialog.getCount() - 1);
			chatMessageAdapter.refresh();
		} catch (JSONException e) {
			LogFactory.createLog().i("supplierdialog->>" + e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the onPageStart and onResume analytics calls made in onResume.
		MobclickAgent.onPageEnd("SupplierDialogAcitivty");
		MobclickAgent.onPause(this);

	}

	void exitChat() {
		EMChatManager.getInstance().logout();
	}

	/**
	 * 新消息广播接收者
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is aborted before the sender check, so messages for other
			// conversations also stop here.
			abortBroadcast();
			String username = intent.getStringExtra("from");
			// The "from" extra is compared with the peer uid; only this conversation's messages
			// trigger a refresh and scroll.
			if (!username.equals(tochatUid)) {
			    // 消息不是发给当前会话，return
				return;
			} else {
				chatMessageAdapter.refresh();
				lvDialog.setSelection(lvDialog.getCount() - 1);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only if initDate reached its registration, hence the null check
		// before unregistering.
		if (receiver != null) {
			unregisterReceiver(receiver);// 注销新消息广播接收者
		}
		if (connectionListener != null) {
			EMChatManager.getInstance().removeConnectionListener(
					connectionListener);
		}
	}

	class SetGrabOrderHttpListener extends DefaultHttpCallback {

		public SetGrabOrderHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			// The system message is added before the chat record is saved, and the "setGrab" entry
			// in AppContext is set afterward. A failed response does nothing.
			sendSysytemMessage();
			addCharrecord();
			AppContext.getInstance().put("setGrab", "setGrab");
		}

		@Override
		public void onResponseFailed(String result) {

		}

	}

	/*****
	 * 保存聊天记录回调
	 */
	class AddCharrecordHttpListener extends DefaultHttpCallback {

		public AddCharrecordHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
			LogFactory.createLog().i("聊天保存数据成功");
		}

		@Override
		public void onResponseFailed(String result) {
			LogFactory.createLog().i(result);
		}

	}

	/**************************************************
	 * 环信的相关操作
	 ***********************************************************************/

	protected void showConflictDialog() {
		// 账号冲突时提示重新登录
		try {
			// Logs out first, then asks whether to log in again. The dialog cannot be dismissed
			// without choosing a button.
			EMChatManager.getInstance().logout();

			if (!this.isFinishing()) {
				if (conflictBuilder == null) {
					conflictBuilder = new AlertDialog.Builder(this);
				}
				conflictBuilder.setTitle("提示");
				conflictBuilder.setMessage(R.string.connect_conflict);
				EMChatManager.getInstance().logout();
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// 登陆
								if (!StringUtil.isEmpty(userInfo)) {
									loginHuanxin(userInfo.uid);
								} else {
									ToastUtil.showmToast(getApplicationContext(), "用户还没登录", 1);
									finish();
								}

							}
						});
				conflictBuilder.setNegativeButton(R.string.cancle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								finish();
								conflictBuilder = null;
								// Cancelling clears the login flag, so the next setUpView logs in
								// again.
								preferencesUtils.saveValue("huanxin", "sucess",
										"");
							}
						});
				conflictBuilder.setCancelable(false);
				conFlitdialog = conflictBuilder.create();
				conFlitdialog.show();
			}
		} catch (Exception e) {
			LogFactory.createLog().i(e);
		}

	}

	/**
	 * 监听环信连接状态，账号在其他设备登录时弹出对话框提示
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			// Listener callbacks are posted to the UI thread because they touch dialogs and views.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LogFactory.createLog().i("还在链接");

				}
			});

		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {

				public void run() {
					// -1023 is ignored and -1014 opens the conflict dialog; any other error logs
					// out and logs in again when a user is known.
					if (error == -1023) {
						// 此错误码不做处理
					}
					// 重复登陆，现账号在别的设备上登陆
					else if (error == -1014) {
						showConflictDialog();
					}
					else if (userInfo != null) {
						EMChatManager.getInstance().logout();
						loginHuanxin(userInfo.uid);
					}
				}
			});
		}
	}

	/**
	 * 重登陆
	 */
	private void loginHuanxin(final String uid) {
		try {
			// An empty uid closes the screen, since no chat login is possible.
			if (StringUtil.isEmpty(uid)) {
				ToastUtil.showToast(getApplicationContext(), "您还没登录");
				finish();
			} else {
				if (!this.isFinishing()) {
					// 显示这个窗口
					final Dialog dialog = DialogUtil.createLoadingDialog(
							this, "进行连接，请等待....");
					// The loading dialog cannot be cancelled, so it stays until the login callback
					// dismisses it.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					if (!this.isFinishing()) {
						dialog.show();
					}
					EMChatManager.getInstance().login(uid, "CHAT_PASSWORD",
							new EMCallBack() {

								@Override
								public void onSuccess() {
									LogFactory.createLog().i("重登成功" + uid);
									// Loads stored conversations so that getConversation in
									// initDate finds earlier history.
									EMChatManager.getInstance()
											.loadAllConversations();
									EMChatManager.getInstance()
											.getAllConversations();
									// Records the successful login so later setUpView calls skip
									// logging in.
									preferencesUtils.saveValue("huanxin",
											"sucess", "1");
									// initDate touches views, so it runs on the UI thread after
									// the login.
									SupplierDialogAcitivty.this
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													initDate();
													if (!SupplierDialogAcitivty.this
															.isFinishing()) {
														if (dialog != null) {
															dialog.dismiss();
														}
														// Dismisses the conflict dialog if the re-login came
														// from it, and drops the builder.
														if (conFlitdialog != null) {
															conflictBuilder = null;
															conFlitdialog
																	.dismiss();
														}
													}
												}
											});

								}

								@Override
								public void onProgress(int progress, String status) {
								}

								@Override
								public void onError(int code, String message) {
									if (dialog != null && !SupplierDialogAcitivty.this.isFinishing()) {
										dialog.dismiss();
									}
									try {
										LogFactory.createLog().e(
												"code-->" + code + " message"
														+ message);
										// A failed login closes the screen and clears the flag, so
										// the next open tries to log in again.
										finish();
										preferencesUtils.saveValue("huanxin",
												"sucess", "");
										ToastUtil.showmToast(getApplicationContext(), "登录失败，请退出当前界面", 1);
									} catch (Exception e) {
										LogFactory.createLog().e(e);
									}
								}
							});
				}
			}
		} catch (Exception e) {
		}
	}

}
