/*
 * Adapts a list of image URIs to a RecyclerView of cards sized so that neighbouring cards show at
 * the sides. Each bind narrows the card, gives the first and last cards an outer margin, loads the
 * image and sets the background height as a percent of the card. setFullScreen removes the padding
 * and side width and makes the background full height, taking effect on later binds. removeItem
 * and setItem edit the list passed to the constructor and notify the view.
 */
package com.pelvara.sender;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FileShareAdapter extends RecyclerView.Adapter<FileShareAdapter.ViewHolder> {
    private static final String TAG = "FileShareAdapter";

    private static final int DEFAULT_PAGE_PADDING_IN_DP = 10;
    private static final int DEFAULT_SIDE_CARD_WIDTH_IN_DP = 30;
    private static final float DEFAULT_BACKGROUND_HEIGHT_PERCENT = 0.7f;

    private List<Uri> mList;
    private int mPagePadding = DEFAULT_PAGE_PADDING_IN_DP;
    private int mSideCardWidth = DEFAULT_SIDE_CARD_WIDTH_IN_DP;
    private float mBackgroundHeightPercent = DEFAULT_BACKGROUND_HEIGHT_PERCENT;
    private int mParentWidth = 0;
    private Context mContext;

    public FileShareAdapter(Context context, List<Uri> list) {
        mList = list;
        mContext = context;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_share_view_holder, parent, false);
        // Binds use the parent width seen when the latest holder was created.
        mParentWidth = parent.getWidth();
        return new ViewHolder(v);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.v(TAG, "onBindViewHolder: position = " + position);

        // narrow each card so that the neighbouring cards show at the sides
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)holder.itemView.getLayoutParams();
        // In default mode the card is the parent width less 80 dp, twice 10 dp padding plus 30 dp
        // side width; in full screen it is the full width.
        lp.width = mParentWidth - Utilities.dp2px(mContext, (mPagePadding + mSideCardWidth) * 2);
        holder.itemView.setLayoutParams(lp);

        holder.itemView.setPadding(Utilities.dp2px(mContext, mPagePadding), 0, Utilities.dp2px(mContext, mPagePadding), 0);

        int pageLeftMargin = 0;
        int pageRightMargin = 0;

        // A 40 dp left margin on the first card centres it, leaving 40 dp on the right where the
        // next card shows; the last card gets the same margin on its right.
        if (position == 0) {
            pageLeftMargin = Utilities.dp2px(mContext, mPagePadding + mSideCardWidth);
        }

        if (position == getItemCount() - 1) {
            pageRightMargin = Utilities.dp2px(mContext, mPagePadding + mSideCardWidth);
        }

        setViewMargin(holder.itemView, pageLeftMargin, 0, pageRightMargin, 0);

        // ImageView skips a URI equal to the one it already shows, so clearing first forces a
        // reload, for example after setItem with the same URI.
        holder.mImageView.setImageURI(null);
        holder.mImageView.setImageURI(mList.get(position));

        ConstraintLayout constraintLayout = (ConstraintLayout) holder.mBackgroundView.getParent();
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.constrainPercentHeight(holder.mBackgroundView.getId(), mBackgroundHeightPercent);
        constraintSet.applyTo(constraintLayout);
    }

    public int getItemCount() {
        return mList.size();
    }

    private void setViewMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Only reassigns when a margin changed, sparing a layout request on rebinds.
        if (lp.leftMargin != left || lp.topMargin != top
                || lp.rightMargin != right || lp.bottomMargin != bottom) {
            lp.setMargins(left, top, right, bottom);
            view.setLayoutParams(lp);
        }
    }

    public void removeItem(int position) {
        Log.v(TAG, "removeItem: position = " + position + ", getItemCount() = " + getItemCount());
        if (position >= 0 && position < getItemCount()) {
            mList.remove(position);
            notifyItemRemoved(position);
            // Rebinds from one before the removed item so the new last or first card gets its edge
            // margin. Removing the last of five items at 4 rebinds from 3.
            notifyItemRangeChanged(Math.max(0, position-1), getItemCount());
        }
    }

    public void setItem(int position, Uri uri) {
        Log.v(TAG, "setItem: position = " + position + ", uri = " + uri.getPath());
        if (position >= 0 && position < getItemCount()) {
            mList.set(position, uri);
            notifyItemChanged(position);
        }
    }

    public void setFullScreen(boolean fullScreen) {
        // Only later binds see these values, so the caller must rebind the items to apply them.
        mPagePadding = fullScreen ? 0 : DEFAULT_PAGE_PADDING_IN_DP;
        mSideCardWidth = fullScreen ? 0 : DEFAULT_SIDE_CARD_WIDTH_IN_DP;
        mBackgroundHeightPercent = fullScreen ? 1.0f : DEFAULT_BACKGROUND_HEIGHT_PERCENT;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView mImageView;
        ImageView mBackgroundView;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.file_share_holder_image);
            mBackgroundView = view.findViewById(R.id.file_share_holder_background);
        }
    }
}
