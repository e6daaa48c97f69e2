/*
 * Supplies a ListView with the messages of one chat conversation. Each row's layout comes from
 * ROWS, by message type and direction, and getView fills in the avatar and either a picture
 * thumbnail or a text line. Counting and fetching rows read the conversation's message list on
 * each call, so the rows follow whatever the conversation holds when the list is redrawn.
 */
package com.dorratia.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorratia.merchant.R;
import com.dorratia.merchant.huanxin.util.VoicePlayClickListener;
import com.dorratia.merchant.image.util.ImageLoader;
import com.dorratia.merchant.image.util.PictureUtil;
import com.dorratia.merchant.util.StringUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

/**
 * 聊天记录: the messages of the conversation with toChatUid, read live. refresh() (and
 * notifyDataSetChanged) first sends this side's messages that are not sent yet, then redraws. A row
 * stands on the side of its message's direction.
 */
public class ChatMessageAdapter extends BaseAdapter {
	/** Indexed by getItemViewType: the type's ordinal (TXT, IMAGE, VOICE, LOCATION) * 2 + received. */
	static final int[] ROWS = { R.layout.row_sent_message, R.layout.row_received_message,
			R.layout.row_sent_picture, R.layout.row_received_picture, R.layout.row_sent_voice,
			R.layout.row_received_voice, R.layout.row_sent_location, R.layout.row_received_location };
	Context context;
	/**
	 * oppositeAvatarUrl is shown on received rows and myAvatarUrl on sent rows.
	 */
	String toChatUid, oppositeAvatarUrl, myAvatarUrl;
	EMConversation conversation;
	ImageLoader mImageLoader;

	public ChatMessageAdapter(Context context, String toChatUid, int chatType,
			String oppositeAvatarUrl, String myAvatarUrl) {
		this.context = context;
		this.toChatUid = toChatUid;
		this.oppositeAvatarUrl = oppositeAvatarUrl;
		this.myAvatarUrl = myAvatarUrl;
		// The conversation is looked up once, here, and used for all later counts and fetches.
		conversation = EMChatManager.getInstance().getConversation(toChatUid);
		mImageLoader = new ImageLoader(context);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Only outgoing messages still in CREATE status are sent; onSuccess marks a message
		// SUCCESS but triggers no redraw, so the new status shows on the next refresh.
		for (final EMMessage message : conversation.getAllMessages()) {
			if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
				EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
					@Override
					public void onSuccess() {
						message.status = EMMessage.Status.SUCCESS;
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String error) {
					}
				});
			}
		}
		// The redraw comes after the send calls are made, not after they finish.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversation.getAllMessages().size();
	}

	@Override
	public EMMessage getItem(int position) {
		return conversation.getAllMessages().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Eight view types, one per ROWS entry, so recycled rows are only handed back to rows of
		// the same layout.
		return ROWS.length;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = getItem(position);
		// Example: a received message whose type has ordinal 2 (VOICE) gives 2 * 2 + 1 = 5, which
		// selects row_received_voice.
		return message.getType().ordinal() * 2 + (message.direct == EMMessage.Direct.RECEIVE ? 1 : 0);
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (converView == null) {
			// A recycled view already has the right layout, since the ListView reuses views only
			// within one view type.
			converView = LayoutInflater.from(context).inflate(ROWS[viewType], null);
		}
		EMMessage message = getItem(position);
		// An odd view type is a received message, so it shows the other side's avatar.
		String avatarUrl = viewType % 2 == 1 ? oppositeAvatarUrl : myAvatarUrl;
		ImageView ivUserhead = (ImageView) converView.findViewById(R.id.iv_userhead);
		// The default head is set first, so a recycled row does not keep the previous avatar while
		// a new one loads or when the URL is empty.
		ivUserhead.setImageResource(R.drawable.h);
		if (!StringUtil.isEmpty(avatarUrl)) {
			mImageLoader.DisplayImage(avatarUrl, ivUserhead, false);
		}
		if (message.getType() == EMMessage.Type.IMAGE) {
			ImageView ivPicture = (ImageView) converView.findViewById(R.id.iv_sendPicture);
			// Picture rows show a reduced bitmap read from the local file of the image body.
			ivPicture.setImageBitmap(PictureUtil.getSmallBitmap(
					((ImageMessageBody) message.getBody()).getLocalUrl(), 100));
		} else {
			TextView tvContent = (TextView) converView.findViewById(R.id.tv_chatcontent);
			// Text, voice and location rows all write to tv_chatcontent.
			if (message.getType() == EMMessage.Type.TXT) {
				tvContent.setText(((TextMessageBody) message.getBody()).getMessage());
			} else if (message.getType() == EMMessage.Type.VOICE) {
				tvContent.setText("语音");
				// Tapping the label of a voice row plays the local voice file.
				tvContent.setOnClickListener(new VoicePlayClickListener(
						((VoiceMessageBody) message.getBody()).getLocalUrl()));
			} else {
				tvContent.setText("地理位置");
			}
		}
		return converView;
	}
}
