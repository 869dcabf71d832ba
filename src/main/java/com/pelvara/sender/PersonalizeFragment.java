/*
 * Shows the personalize page, where the user ticks and reorders main-page menu entries and then
 * saves or discards the result. onActivityCreated builds a PersonalizeAdapter from the saved
 * PERSONALIZE_MENU list. It also attaches an ItemTouchHelper that drags rows up and down, but only
 * when the adapter calls onStartDrag from a row handle. Moves and ticks change only the adapter's
 * list. Save copies that list to the share fragment's menu and to the settings, and both buttons
 * then broadcast a return to the main page.
 */
package com.pelvara.sender;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PersonalizeFragment 
        extends BaseFragment
        implements PersonalizeAdapter.StartDragListener {

    private static final String TAG = "PersonalizeFragment";

    private MainActivity mMainActivity;

    private View         mViewRoot = null;
    private RecyclerView mRecyclerView;

    private PersonalizeAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * onActivityCreated reads mViewRoot and mMainActivity, so this must run first, which the
     * fragment lifecycle ensures.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainActivity = (MainActivity)getActivity();

        mViewRoot = inflater.inflate(R.layout.personalize_page, container, false);

        return mViewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        mViewRoot.findViewById(R.id.personalize_page_exit).setOnClickListener(btnClickListener);
        mViewRoot.findViewById(R.id.personalize_page_save).setOnClickListener(btnClickListener);

        mRecyclerView = mViewRoot.findViewById(R.id.personalize_recycler_view);

        // Acquire settings information to present later.
        SettingsManager.SettingsInfo settingsInfo = mMainActivity.getSettingsManager().getSettingsInfo();

        // Use reference of this class itself for OnStartDragListener interface registration.
        mAdapter = new PersonalizeAdapter(getContext(), this, settingsInfo.PERSONALIZE_MENU);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        // Must be set before any handle is touched, since onStartDrag calls it directly.
        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallback);

        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Dragging is allowed up and down only. The swipe flags are 0, so swiping never happens and
     * onSwiped stays empty.
     */
    ItemTouchHelper.Callback mItemTouchCallback =
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean isLongPressDragEnabled() {
            // A row drags only from its handle, through onStartDrag.
            return false;
        }

        // Swaps the two rows in the adapter's data and then reports the move, so the data and the
        // display stay in step. Returning true tells ItemTouchHelper the move was accepted.
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder viewHolder,
                              @NonNull RecyclerView.ViewHolder target) {

            final PersonalizeAdapter adapter = (PersonalizeAdapter)recyclerView.getAdapter();

            int from = viewHolder.getAdapterPosition();
            int to   = target.getAdapterPosition();

            adapter.moveItem(from, to);
            adapter.notifyItemMoved(from, to);

            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            // No operation.
        }

        // viewHolder is dereferenced only in the drag state, because ItemTouchHelper passes null
        // when the state returns to idle. The reset for that case is in clearView.
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Make the item half transparent while user is dragging it.
            if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.setAlpha(0.5F);
                viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setSelected(true);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            // Set back to non-transparent immediately when user finish item optimizing
            viewHolder.itemView.setAlpha(1.0F);
            viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setSelected(false);
        }
    };

    /**
     * Exit sends the back broadcast without saving, so any reordering or ticking done on this page
     * is dropped.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch(view.getId()) {

                case R.id.personalize_page_exit:
                    Log.d(TAG, "personalize_page_exit");
                    // Exit personalize fragment and go back to main fragment.
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
                case R.id.personalize_page_save:
                    Log.d(TAG, "personalize_page_save");

                    // If either the share fragment or the settings manager is missing, nothing is
                    // saved, but the page still exits below.
                    if( (mMainActivity.getShareFragment() != null) && (mMainActivity.getSettingsManager() != null) ) {

                        // Get updated menu list from adapter
                        List<Integer> list = mAdapter.getList();

                        // Reorder menu on main page
                        mMainActivity.getShareFragment().reorderMenus(list);

                        // Acquire settings info and update it.
                        SettingsManager.SettingsInfo settingsInfo = mMainActivity.getSettingsManager().getSettingsInfo();
                        // Stored as the new PERSONALIZE_MENU, which the adapter reads as its saved
                        // order the next time this page opens.
                        settingsInfo.PERSONALIZE_MENU = list;
                        mMainActivity.getSettingsManager().updateSettingsInfo(settingsInfo);
                    }

                    // Exit personalize fragment and go back to main fragment.
                    mMainActivity.sendBroadcast(new Intent("com.pelvara.sender.action.ACTION_BACK_TO_MAIN"));
                    break;
            }
        }
    };
}
