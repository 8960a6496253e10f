/*
 * Binds a list of ChatMsgEntity items to a ListView as chat bubbles, using a left-hand layout for
 * entries whose isComMsg is true and a right-hand layout for the rest. getItemViewType and
 * getViewTypeCount tell the ListView about these two layouts, so a recycled row is only handed
 * back for an item on the same side. getView fills in the name and message text and shows the
 * evaluate icon only when canEvaluateFavorite allows. It routes taps on the icons and text to the
 * OnChatListener given at construction. The adapter reads the caller's list directly, so the
 * caller must call notifyDataSetChanged after changing it.
 */
package com.pririto.trans;

import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririto.trans.util.Utils;

import java.util.List;

public class ChatViewAdapter extends BaseAdapter {

    /**
     * The two constants double as view type ids, so they must stay within 0 to getViewTypeCount()
     * - 1, as ListView requires.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private static class ViewHolder {
        private TextView tvUserName;
        private TextView tvContent;
        private ImageView tvhead;//头像
        private ImageView tvvoice;//朗读
        private ImageView tvpingce;//评测
    }

    /**
     * Row tap callbacks; in this adapter only onRead, onGrade and onContentClicked are invoked.
     */
    interface OnChatListener {
        void onRead(ChatMsgEntity entity);

        void onGrade(String content);

        void onShare(String sourceText, String translatedText, String dict);

        void onShareText(String text);

        void onContentClicked(ChatMsgEntity entity, int pos);
    }

    private List<ChatMsgEntity> coll;

    private OnChatListener mListener;

    public ChatViewAdapter(List<ChatMsgEntity> coll, OnChatListener listener) {
        this.coll = coll;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the slot, not the message, when entries
        // are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);

        if (entity.isComMsg()) {
            return IMsgViewType.IMVT_COM_MSG;
        } else {
            return IMsgViewType.IMVT_TO_MSG;
        }

    }

    private static final int ITEMCOUNT = 2;

    @Override
    public int getViewTypeCount() {
        return ITEMCOUNT;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;
        final ChatMsgEntity entity = coll.get(position);
        final boolean isComMsg = entity.isComMsg();

        // A row is inflated only when ListView has nothing to recycle; otherwise the holder stored
        // in the tag is reused, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            if (isComMsg) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.chatting_item_msg_text_left, parent, false);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.chatting_item_msg_text_right, parent, false);
            }

            holder = new ViewHolder();

            holder.tvUserName = (TextView) convertView
                    .findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView
                    .findViewById(R.id.tv_chatcontent);

            holder.tvhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvvoice = (ImageView) convertView.findViewById(R.id.tv_voice);
            holder.tvpingce = (ImageView) convertView.findViewById(R.id.tv_pingce);
            holder.tvpingce.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Utils.set(holder.tvUserName, entity.getName());
        Utils.set(holder.tvContent, entity.getMessage());

        // Visibility is set on every bind because a recycled row may still show the icon state of
        // the item it held before.
        if (entity.canEvaluateFavorite()) {
            holder.tvpingce.setVisibility(View.VISIBLE);
        } else {
            holder.tvpingce.setVisibility(View.GONE);
        }


        // Listeners are replaced on every bind so that a recycled row reports taps for its current
        // entity and position, not the earlier ones; both the voice icon and the avatar lead to
        // onRead.
        holder.tvpingce.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onGrade(entity.getMessage());
            }
        });

        holder.tvvoice.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onRead(entity);
            }
        });

        holder.tvhead.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onRead(entity);
            }
        });

        holder.tvContent.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onContentClicked(entity, position);
            }
        });


        return convertView;
    }

}
