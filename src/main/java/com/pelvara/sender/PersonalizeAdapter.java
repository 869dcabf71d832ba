/*
 * Builds the editable list of main-page menu entries for the personalize screen and keeps the
 * user's order and on/off choices in mMenuList. The constructor turns the saved list of menu types
 * into rows. Saved entries come first in saved order, then the rest follow in resource order, and
 * any entry whose feature is configured off is dropped. Row checkboxes write into mMenuList, and a
 * touch on a row's handle goes to the StartDragListener. moveItem swaps two rows, and getList
 * reads mMenuList back into the list of shown types.
 */
package com.pelvara.sender;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PersonalizeAdapter
        extends RecyclerView.Adapter<PersonalizeAdapter.ViewHolder> {

    private static final String TAG = "PersonalizeAdapter";

    /**
     * Menu type codes. The constructor gives each entry its index in R.array.menu_names as its
     * type, so these values match positions in that array. MENU_TYPE_NONE is only the MenuInfo
     * default.
     */
    public static final int MENU_TYPE_NONE            = -1;
    public static final int MENU_TYPE_MIRRORING       = 0;
    public static final int MENU_TYPE_REMOTE_VIEW     = 1;
    public static final int MENU_TYPE_PHOTOS          = 2;
    public static final int MENU_TYPE_DOCUMENTS       = 3;
    public static final int MENU_TYPE_CAMERA          = 4;
    public static final int MENU_TYPE_SETTINGS        = 5;
    public static final int MENU_TYPE_SMART_CONTROL   = 6;
    public static final int MENU_TYPE_APK_INSTALL     = 7;
    public static final int MENU_TYPE_SCREEN_CONTROL  = 8;
    public static final int MENU_TYPE_PERSONALIZE     = 9;

    private Context mContext;

    /**
     * Set by casting the constructor's context, so the adapter must be built with a MainActivity
     * context or the constructor throws a ClassCastException.
     */
    private MainActivity mMainActivity;

    private StartDragListener mStartDragListener;

    /**
     * Valid only inside the constructor: it is recycled at the end, so later code must not read
     * from it.
     */
    private TypedArray mMenuArray;
    /**
     * Rows in display order. Its order and each entry's isShown flag are what getList saves, and
     * it is shared with the ViewHolder's checkbox listener and with moveItem.
     */
    private List<MenuInfo> mMenuList = new ArrayList<>();

    /**
     * One row: a label and a checkbox tied to the MenuInfo at its adapter position. The checkbox
     * listener is set once per holder, not on each bind, so it looks the entry up by
     * getAdapterPosition every time it fires.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View mView;
        TextView mTextView;
        CheckBox mCheckBox;
        public ViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            mTextView = mView.findViewById(R.id.personalize_holder_text);
            mCheckBox = mView.findViewById(R.id.personalize_holder_enable);
            mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    MenuInfo menuInfo = mMenuList.get(getAdapterPosition());
                    menuInfo.isShown = isChecked;
                    mMenuList.set(getAdapterPosition(), menuInfo);
                }
            });
        }

        public void setAttributes(int position) {
            MenuInfo menuInfo = mMenuList.get(position);

            mTextView.setText(menuInfo.name);
            // When the recycled checkbox held the other state, setChecked fires the listener
            // above, which stores this same value back into mMenuList.
            mCheckBox.setChecked(menuInfo.isShown);
        }
    }

    /**
     * One menu entry: type is its index in the names array, name is its label, and isShown says
     * whether its checkbox is ticked. The constructor replaces these defaults for every entry it
     * creates.
     */
    class MenuInfo {
        public int     type;
        public String  name;
        public boolean isShown;

        public MenuInfo() {
            this.type    = MENU_TYPE_NONE;
            this.name    = "";
            this.isShown = true;
        }
    }

    /**
     * menuList holds the saved shown types in order. Each one indexes allMenuList, so it must lie
     * from 0 to the menu_names length minus one, or an IndexOutOfBoundsException is thrown. With
     * ten names, menuList [3, 0] and all features on, the rows become 3, 0, 1, 2, 4, 5, 6, 7, 8,
     * 9, with only the first two ticked. An empty menuList leaves every row unticked, in resource
     * order. A type listed twice gives two rows that share one MenuInfo.
     */
    public PersonalizeAdapter(Context context, StartDragListener startDragListener, List<Integer> menuList) {

        // Both for retrieving string resource and casting activity instance.
        mContext = context;

        // Cast activity's context to activity itself.
        mMainActivity = (MainActivity) mContext;

        mStartDragListener = startDragListener;

        // Fetch menu names from string resources.
        mMenuArray = mContext.getResources().obtainTypedArray(R.array.menu_names);

        // allMenuList is indexed by type, so allMenuList.get(t) is the entry for type t.
        // hiddenMenuList keeps the unticked entries in resource order for the second pass.
        List<MenuInfo> allMenuList      = new ArrayList<>();
        List<MenuInfo> hiddenMenuList   = new ArrayList<>();

        // Initial all menu items and mark those to be presented.
        for(int i = 0; i < mMenuArray.length(); i++) {

            MenuInfo menuInfo = new MenuInfo();

            menuInfo.type    = i;
            menuInfo.name    = mMenuArray.getString(i);
            menuInfo.isShown = menuList.contains(i);

            // Marked all menu
            allMenuList.add(menuInfo);

            // Besides, add disabled one into a temporary list.
            if(!menuInfo.isShown) {
                hiddenMenuList.add(menuInfo);
            }
        }

        // Iterate over all to-be-shown menu list.
        for(int type : menuList) {

            // A feature configured off drops the entry. It then appears in neither part of
            // mMenuList, so getList never saves it.
            if(type == MENU_TYPE_REMOTE_VIEW) {

                // Be sure remote view is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_REMOTE_VIEW not supported by RX");
                    continue;
                }
            }

            if(type == MENU_TYPE_SMART_CONTROL) {
                // Be sure smart control is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SMART_CONTROL not supported by RX");
                    continue;
                }
            }

            if(type == MENU_TYPE_APK_INSTALL) {
                // Be sure APK install is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_APK_INSTALL not supported by RX");
                    continue;
                }
            }

            if(type == MENU_TYPE_SCREEN_CONTROL) {
                // Be sure Screen control is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SCREEN_CONTROL not supported by RX");
                    continue;
                }
            }

            // Add supported menu first.
            mMenuList.add(allMenuList.get(type));
        }

        // Filter out un-supported menu.
        for(MenuInfo menuInfo : hiddenMenuList) {

            // It's remote view.
            if(menuInfo.type == MENU_TYPE_REMOTE_VIEW) {

                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_VIEW) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_REMOTE_VIEW not supported by RX");
                    continue;
                }

            }

            if(menuInfo.type == MENU_TYPE_SMART_CONTROL) {
                // Be sure smart control is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_REMOTE_CONTROL_SIMULATOR_ARROW_CURSOR) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SMART_CONTROL not supported by RX");
                    continue;
                }
            }

            if(menuInfo.type == MENU_TYPE_APK_INSTALL) {
                // Be sure APK install is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_APK_INSTALL_NEW) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_APK_INSTALL not supported by RX");
                    continue;
                }
            }

            if(menuInfo.type == MENU_TYPE_SCREEN_CONTROL) {
                // Be sure Screen control is supported
                if(FeatureManager.getInstance(mContext).getFeatureConfig(FeatureManager.FEATURE_SMART_CONTROL_SCREEN_CONTROL) == FeatureManager.CONFIG_FALSE) {
                    Log.d(TAG, "PersonalizeAdapter: MENU_TYPE_SCREEN_CONTROL not supported by RX");
                    continue;
                }
            }

            // Add others behind all supported item.
            mMenuList.add(menuInfo);

        }

        mMenuArray.recycle();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.personalize_view_holder, viewGroup, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        // The drag starts at once on ACTION_DOWN. This is the only way a row starts dragging,
        // since the fragment's callback turns off long-press drag. Returning true consumes every
        // event on the handle.
        viewHolder.itemView.findViewById(R.id.personalize_holder_handler).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.onStartDrag(viewHolder);
                }
                return true;
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        viewHolder.setAttributes(position);
    }

    @Override
    public int getItemCount() {
        return mMenuList.size();
    }

    /**
     * Swaps the two entries instead of shifting the ones between them. For positions 1 and 3 in
     * [A, B, C, D] the list becomes [A, D, C, B]. Both positions must be in range. Only the data
     * changes here, so the caller must send the matching notify call.
     */
    public void moveItem(int oldPosition, int newPosition) {
        MenuInfo menuInfo = mMenuList.get(oldPosition);
        // Swap menu item at specified position.
        mMenuList.set(oldPosition, mMenuList.get(newPosition));
        // Set the item back to list after swapping.
        mMenuList.set(newPosition, menuInfo);
    }

    /**
     * Walks mMenuList in display order and keeps the types of ticked rows, leaving out
     * MENU_TYPE_PERSONALIZE. For example, rows 3 ticked, 9 ticked, 0 ticked and 1 unticked give
     * [3, 0].
     */
    public List<Integer> getList() {

        List<Integer> list = new ArrayList<>();

        for(MenuInfo menuInfo : mMenuList) {
            if(menuInfo.isShown) {
                // MENU_TYPE_PERSONALIZE not supported on menu.
                if(menuInfo.type != MENU_TYPE_PERSONALIZE) {
                    list.add(menuInfo.type);
                }
            }
        }

        return list;
    }

    /**
     * Implemented by whoever owns the RecyclerView, to start a drag on the given row when its
     * handle is touched.
     */
    public interface StartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
