/*
 * Shows a dialog listing the entries of TtsHelper.LanguageSet, marks the chosen one and reports
 * the user's choice to the host activity. The selection travels as a language id: newInstance puts
 * it in the arguments, onCreate looks it up in LanguageSet (using saved state first after
 * recreation) and onSaveInstanceState writes it back, with -1 meaning none. LanguageAdapter binds
 * one row per language and selects the row whose code equals the chosen one. Picking a row calls
 * onLanguageDone, while tapping the outer container or calling onBack calls onLanguageCancel. In
 * each case the dialog dismisses only if the host implements OnActionListener.
 */
package com.pririto.trans;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.translate.xuedianba.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.trans.speech.TtsHelper;
import com.pririto.trans.util.SpacesItemDecoration;

public class LanguageFragment extends DialogFragment  {

    private boolean mIsReset= true;
    private OnActionListener mListener;
    private LanguageAdapter mAdapter=new LanguageAdapter();
    private TtsHelper.Language mSelectedLanguage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state comes before the arguments, so after recreation the last choice the user
        // picked wins over the id the fragment was first opened with.
        if (savedInstanceState!=null){
            updateSelected(savedInstanceState.getInt(EXTRA_SELECTED_LANGUAGE_ID,-1));
        }else {
            if (getArguments()!=null){
                updateSelected(getArguments().getInt(EXTRA_SELECTED_LANGUAGE_ID,-1));
            }
        }
    }

    /**
     * An id of -1, or one that matches no entry, leaves mSelectedLanguage as it was (null at
     * first). The adapter is updated either way, so an unmatched id keeps showing the earlier
     * choice.
     */
    private void updateSelected(int selectedLanguageId) {
        if (selectedLanguageId!=-1){
            for (TtsHelper.Language lang:TtsHelper.LanguageSet){
                if (selectedLanguageId==lang.id){
                    this.mSelectedLanguage=lang;
                    break;
                }
            }
        }
        mAdapter.selectLanguage(mSelectedLanguage);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog with the no-title, no-frame style; the layout comes from
        // onCreateView.
        return new Dialog(getContext(),R.style.dialogNoTitleNoFrame);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView=inflater.inflate(R.layout.fragment_language,container,false);

        languageContainer = contentView.findViewById(R.id.languageContainer);
        mLayout = contentView.findViewById(R.id.layout_language);

        // Tapping the outer container counts as cancel. Without a listener, nothing is reported
        // and the dialog stays open.
        languageContainer.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onLanguageCancel();
                dismissAllowingStateLoss();
            }
        });
        return contentView;
    }

    RecyclerView mLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The shared line-height dimension gives the divider thickness that SpacesItemDecoration
        // draws between rows in the gray line color.
        final int height = getResources().getDimensionPixelSize(R.dimen.global_line_height);

        mLayout.addItemDecoration(new SpacesItemDecoration(height,getResources().getColor(R.color.color_line_gray)));
        mLayout.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
        mLayout.setAdapter(mAdapter);

        // A tap stores the language, redraws the rows with the new highlight, then hands the
        // choice to the host and closes the dialog.
        mAdapter.setOnItemClickListener((holder, language) -> {
            mSelectedLanguage=language;
            mAdapter.selectLanguage(language);
            mAdapter.notifyDataSetChanged();
            if (mListener != null) {
                mListener.onLanguageDone(language);
                dismissAllowingStateLoss();
            }
        });
        // The selection may have been resolved in onCreate before the adapter was attached, so it
        // is applied again to redraw the rows now shown.
        mAdapter.selectLanguage(mSelectedLanguage);
    }

    View languageContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnActionListener; otherwise every callback is skipped
        // and the pick and cancel paths leave the dialog open.
        if (context instanceof OnActionListener) {
            mListener = (OnActionListener) context;
        }else{
            mListener=null;
        }
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the id is saved, as -1 when nothing is selected; onCreate turns it back into a
        // Language object through updateSelected.
        outState.putInt(EXTRA_SELECTED_LANGUAGE_ID,mSelectedLanguage==null?-1:mSelectedLanguage.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches an activity the fragment has left.
        mListener = null;
    }

    /**
     * Lets the host route a back press to the same cancel path as tapping outside the list.
     */
    public void onBack(){
        if (mListener != null) {
            mListener.onLanguageCancel();
            dismissAllowingStateLoss();
        }
    }

    public interface OnActionListener {
        void onLanguageDone(TtsHelper.Language language);
        void onLanguageCancel();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsReset) {
            mIsReset = false;
        }
    }

    /**
     * Rows come straight from the static TtsHelper.LanguageSet, so the list shows that set in its
     * own order.
     */
    private static class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        
        public LanguageAdapter() {
            
        }

        private TtsHelper.Language mSelected;
        public TtsHelper.Language getSelectedLanguage(){
            return mSelected;
        }
        /**
         * Replaces the highlighted language and redraws every row; null clears the highlight.
         */
        public void selectLanguage(TtsHelper.Language language){
            mSelected=language;
            notifyDataSetChanged();
        }

        public static interface OnItemClickListener {
            void onItemClick(LanguageViewHolder holder, TtsHelper.Language language);
        }

        private OnItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
            return new LanguageViewHolder(v);
        }

        static class LanguageViewHolder extends RecyclerView.ViewHolder{
            private TextView title;
            LanguageViewHolder(@NonNull View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.item_title);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Skips positions past the set's current size, so a row is not bound if the set has
            // shrunk since the count was taken.
            if (position>= TtsHelper.LanguageSet.size())
                return;
            final TtsHelper.Language language= TtsHelper.LanguageSet.get(position);
            final LanguageViewHolder vh=(LanguageViewHolder)holder;
            vh.title.setText(language.name==null?"":language.name);
            vh.itemView.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(vh,language);
                }
            });
            // Matching is by code, not by id or identity. A null selection or null code selects no
            // row, and every other row is explicitly unselected so recycled views do not keep an
            // old highlight.
            if (mSelected!=null && mSelected.code!=null && mSelected.code.equals(language.code)){
                vh.itemView.setSelected(true);
            }else{
                vh.itemView.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return TtsHelper.LanguageSet.size();
        }
    }
    private static final String EXTRA_SELECTED_LANGUAGE_ID="EXTRA_SELECTED_LANGUAGE_ID";

    private static final String TAG=LanguageFragment.class.getSimpleName();

    /**
     * Changes the highlighted language after creation, following the same id rules as onCreate.
     */
    public void updateData(int selectedLanguageId){
        updateSelected(selectedLanguageId);
    }

    public static void showAsDialog(FragmentManager fm,int selectedLanguageId){
        LanguageFragment fragment=newInstance(selectedLanguageId);
        // The class name serves as the fragment tag in the given FragmentManager.
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog_NoTitleNoFramePadding2);
        fragment.show(fm, LanguageFragment.class.getName());
    }

    public static LanguageFragment newInstance(int selectedLanguageId){
        LanguageFragment fragment=new LanguageFragment();
        // The Bundle is sized for its single entry, the selected language id.
        Bundle args=new Bundle(1);
        args.putInt(EXTRA_SELECTED_LANGUAGE_ID,selectedLanguageId);
        fragment.setArguments(args);
        return fragment;
    }
}
