/*
 * Builds chat list rows. Each Charrecord supplies the name, time and avatar, and the preview line
 * comes from the last message of the chat conversation keyed by the record's uid. The preview is
 * chosen from the message's "key" attribute: a TXT message whose type is "1" shows msgex, or a
 * fixed voice label when voiceurl is set. Other TXT messages show their body, and image, location
 * and voice messages show fixed labels. Avatars load through ImageLoader from faceimgurl, or fall
 * back to a bitmap decoded once in the constructor.
 */
package com.dorratia.merchant.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.image.util.CircleImageView;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.model.Charrecord;
import com.dorratia.merchant.util.JsonUtil;
import com.dorratia.merchant.util.StringUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.List;

/**
 * 消息适配器
 * 
 */
public class MessageAdapter extends BaseAdapter {
	Activity activity;
	List<Charrecord> list;
	ImageLoader mImageLoader;
	Bitmap defaultBit;

	public MessageAdapter(Activity activity, List<Charrecord> list) {
		this.activity = activity;
		this.list = list;
		// Decoded once here and shared by every row that has no avatar URL. If decoding yields
		// null, getView skips the fallback.
		defaultBit = BitmapFactory.decodeResource(activity.getResources(), R.drawable.h);
		mImageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		Viewholder viewholder;
		if (converView == null) {
			viewholder = new Viewholder();
			converView = LayoutInflater.from(activity).inflate(R.layout.view_index_message_item, null);
			viewholder.tvName = (TextView) converView.findViewById(R.id.tv_name);
			viewholder.tvCarLicense = (TextView) converView.findViewById(R.id.tv_carlince);
			viewholder.tvTime = (TextView) converView.findViewById(R.id.tv_time);
			viewholder.tvContent = (TextView) converView.findViewById(R.id.tv_content);
			viewholder.ivHead = (CircleImageView) converView.findViewById(R.id.iv_head);
			converView.setTag(viewholder);
		} else {
			viewholder = (Viewholder) converView.getTag();
		}
		Charrecord chartrecord = list.get(position);
		// Cleared before the lookup so a recycled row does not keep the previous conversation's
		// preview when uid is empty or the lookup throws before any text is set.
		viewholder.tvContent.setText("");
		try {
			if (!StringUtil.isEmpty(chartrecord.uid)) {
				EMConversation conversation = EMChatManager.getInstance().getConversation(chartrecord.uid);
				EMMessage emMessage = conversation.getLastMessage();
				if (emMessage != null) {
					// A missing attribute gives the default "", which leaves the preview blank
					// without reading any JSON fields.
					String jsonkeyStr = emMessage.getStringAttribute("key", "");
					if (StringUtil.isEmpty(jsonkeyStr)) {
						viewholder.tvContent.setText("");
					} else {
						String type = JsonUtil.getJsonValueByKey(jsonkeyStr, "type");
						if (emMessage.getType() == EMMessage.Type.TXT) {
							// Example: a key of {"type":"1","msgex":"hi","voiceurl":""} shows hi.
							// The same key with a non-empty voiceurl shows the fixed voice-request
							// label instead.
							if (StringUtil.isSame(type, "1")) {
								String content = JsonUtil.getJsonValueByKey(jsonkeyStr, "msgex");
								String voiceurl = JsonUtil.getJsonValueByKey(jsonkeyStr, "voiceurl");
								if (!StringUtil.isEmpty(voiceurl)) {
									viewholder.tvContent.setText("语音维修需求");
								} else {
									viewholder.tvContent.setText(content);
								}
							} else {
								TextMessageBody txtBody = (TextMessageBody) emMessage.getBody();
								// The SPANNABLE buffer type keeps the message text in a form that
								// can be styled in place after it is set.
								viewholder.tvContent.setText(txtBody.getMessage(), TextView.BufferType.SPANNABLE);
							}
						} else if (emMessage.getType() == EMMessage.Type.IMAGE) {
							viewholder.tvContent.setText("一张图片");
						} else if (emMessage.getType() == EMMessage.Type.LOCATION) {
							viewholder.tvContent.setText("地理位置");
						} else if (emMessage.getType() == EMMessage.Type.VOICE) {
							viewholder.tvContent.setText("语音内容");
						} else {
							viewholder.tvContent.setText("");
						}
					}
				} else {
					viewholder.tvContent.setText("");
				}
			}
		} catch (Exception e) {
		}
		viewholder.tvName.setText(chartrecord.name);
		viewholder.tvTime.setText(chartrecord.createtime);
		// A URL takes precedence and the loader fills ivHead. Without one, the shared default
		// bitmap is set, so a recycled row drops the avatar it showed before.
		if (!StringUtil.isEmpty(chartrecord.faceimgurl)) {
			mImageLoader.DisplayImage(chartrecord.faceimgurl, viewholder.ivHead, false);
		} else if (defaultBit != null) {
			viewholder.ivHead.setImageBitmap(defaultBit);
		}
		return converView;
	}

	class Viewholder {
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
		TextView tvCarLicense;
		CircleImageView ivHead;
	}
}
