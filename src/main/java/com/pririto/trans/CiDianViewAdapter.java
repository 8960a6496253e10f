/*
 * Binds a list of ChatMsgEntity items to dictionary rows, inflating the same cidian_item layout
 * for every entry and reusing it through a ViewHolder kept in the view tag. Each bind sets the
 * message text and routes taps on the voice icon, the evaluate icon, the row layout and the
 * web-definition view to the OnDictItemListener passed in. Two view types are still reported,
 * split on isComMsg, so ListView keeps separate recycling pools for each.
 */
package com.pririto.trans;

import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririto.trans.util.Utils;

import java.util.List;

public class CiDianViewAdapter extends BaseAdapter {

    /**
     * Returned from getItemViewType, so the values must stay below getViewTypeCount(), which is 2
     * here.
     */
    public interface IMsgViewType {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    static class ViewHolder {
        public TextView tvContent;
        public RelativeLayout tvLayout;
        public ImageView tvvoice;//朗读
        public ImageView tvpingce;//评测
        public View tv_net_layout;//网络释义
        /**
         * Set once, when the row is inflated, from the entity that caused the inflation; later
         * binds of a recycled row leave it as it is.
         */
        public boolean isComMsg = true;
    }

    public interface OnDictItemListener {
        void onSpeechClicked(ChatMsgEntity entity);

        void onSpeechEvaluateClicked(ChatMsgEntity entity);

        void onItemClicked(ChatMsgEntity entity, int pos);

        void onNetDescription(ChatMsgEntity entity);
    }

    private List<ChatMsgEntity> coll;

    private OnDictItemListener mListener;

    public CiDianViewAdapter(List<ChatMsgEntity> coll, OnDictItemListener listener) {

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
        // The position doubles as the id, so ids are not stable when entries are inserted or
        // removed.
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
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;
        final ChatMsgEntity entity = coll.get(position);
        boolean isComMsg = entity.isComMsg();

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Both view types use this layout, so the type split only affects which recycled rows
            // ListView offers.
            convertView = inflater.inflate(R.layout.cidian_item, parent, false);

            holder = new ViewHolder();
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
            holder.tvvoice = (ImageView) convertView.findViewById(R.id.tv_voice);
            holder.tvpingce = (ImageView) convertView.findViewById(R.id.tv_pingce);
            holder.tvpingce.setVisibility(View.GONE);
            holder.tvLayout = (RelativeLayout) convertView.findViewById(R.id.tv_layout);
            holder.tv_net_layout = convertView.findViewById(R.id.tv_net_word);
            holder.isComMsg = isComMsg;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Utils.set(holder.tvContent, entity.getMessage());

        // Listeners are reset on each bind so that a recycled row reports its current entity and
        // position rather than those of the item it showed before.
        holder.tvpingce.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onSpeechEvaluateClicked(entity);
            }
        });

        holder.tvvoice.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onSpeechClicked(entity);
            }
        });

        // Tapping anywhere on the row layout reports the entity together with its adapter position
        // at bind time.
        holder.tvLayout.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClicked(entity, position);
            }
        });

        holder.tv_net_layout.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onNetDescription(entity);
            }
        });


        return convertView;
    }

}
