/*
 * Binds the favorites list to a ListView as chat-style rows, picking a left or right layout from
 * each entity's isComMsg. The looked-up views are cached in a ViewHolder kept in the row's tag.
 * getItemViewType reports the side, so a recycled row is only reused for the same layout. Each
 * bind sets the name and message, shows the evaluate icon only when canEvaluateFavorite allows,
 * and forwards taps to the OnCollectionListener given at construction. CollectionActivity uses
 * those taps to read aloud, evaluate or open an action menu.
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

public class CollectionViewAdapter extends BaseAdapter {

    /**
     * The values act as view type ids and must stay between 0 and getViewTypeCount() - 1.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    static class ViewHolder {
        TextView tvUserName;
        TextView tvContent;
        ImageView tvhead;//头像
        ImageView tvvoice;//朗读
        ImageView tvpingce;//评测
        /**
         * Records the side of the layout the row was inflated with; because recycling is split by
         * view type, a reused row keeps the same side.
         */
        boolean isComMsg = true;
    }

    public interface OnCollectionListener {
        /**
         * pos is the adapter position at bind time; CollectionActivity uses it to remove the entry
         * from its list after deleting the record.
         */
        void onContentClick(ChatMsgEntity entity,int pos);

        void onReadClick(ChatMsgEntity entity);

        void onEvaluateClick(ChatMsgEntity entity);
    }

    private List<ChatMsgEntity> coll;

    private OnCollectionListener mListener;


    public CollectionViewAdapter(List<ChatMsgEntity> coll, OnCollectionListener listener) {
        this.mListener=listener;
        this.coll = coll;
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
        // The position doubles as the id, so ids shift when an earlier favorite is removed.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ChatMsgEntity entity = coll.get(position);
        final boolean isComMsg = entity.isComMsg();

        if (convertView == null) {
            if (isComMsg) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.chatting_item_msg_text_left, parent, false);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.chatting_item_msg_text_right, parent, false);
            }
            holder = new ViewHolder();
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
            holder.tvvoice = (ImageView) convertView.findViewById(R.id.tv_voice);
            holder.tvpingce = (ImageView) convertView.findViewById(R.id.tv_pingce);
            holder.tvpingce.setVisibility(View.GONE);
            holder.isComMsg = isComMsg;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Utils.set(holder.tvUserName, entity.getName());
        Utils.set(holder.tvContent, entity.getMessage());

        // Visibility is set on each bind because a recycled row may carry the icon state of its
        // previous item.
        if( entity.canEvaluateFavorite())
        {
            holder.tvpingce.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tvpingce.setVisibility(View.GONE);
        }

        // Listeners are reattached on each bind so that a recycled row reports its current entity
        // and position; both voice and avatar taps map to onReadClick.
        holder.tvpingce.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onEvaluateClick(entity);
        });

        holder.tvvoice.setOnClickListener(v -> {
            if (mListener != null) mListener.onReadClick(entity);
        });

        holder.tvhead.setOnClickListener(v -> {
            if (mListener != null) mListener.onReadClick(entity);
        });

        holder.tvContent.setOnClickListener(v -> {
            if (mListener != null) mListener.onContentClick(entity,position);
        });

        return convertView;
    }

}
