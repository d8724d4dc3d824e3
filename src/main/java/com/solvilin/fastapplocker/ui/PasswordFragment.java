/*
 * Shows a grid of eight lock-style thumbnails that alternate between password and pattern styles,
 * and opens ChangePasswordActivity with LockOptions built from the tapped cell. The cell index
 * decides both fields: even cells give lock type 1, odd cells give 2, and position / 2 picks the
 * style number. An ad helper is created and loaded with each view, shown after a tap, and
 * destroyed when the view is rebuilt or the fragment is destroyed. The adapter sizes each cell
 * from the grid's width and the screen's aspect ratio.
 */
package com.solvilin.fastapplocker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.ads.AdHelper;
import com.solvilin.fastapplocker.lock.LockOptions;
import com.solvilin.fastapplocker.lock.LockService;

public class PasswordFragment extends Fragment {

    private GridView gridView;
    private Context context;
    private PasswordGridAdapter adapter;
    private AdHelper adHelper;

    /**
     * Landscape gets four columns and every other orientation two; this runs only when the
     * activity handles configuration changes itself, since otherwise the fragment is recreated
     * instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int numColumn;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numColumn = 4;
        } else {
            numColumn = 2;
        }
        gridView.setNumColumns(numColumn);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dyi_general, container, false);
        context = container.getContext();

        gridView = (GridView) view.findViewById(R.id.gdvPassword);
        adapter = new PasswordGridAdapter(context, gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Even cells are password styles, odd cells are pattern styles
                int lockType;
                // Example: position 5 gives 5 % 2 = 1, so lock type 2, and 5 / 2 = 2, so style 2,
                // which matches thumb_pattern_style_2 at index 5 of the adapter's array.
                if (position % 2 == 0) {
                    lockType = 1;
                } else {
                    lockType = 2;
                }
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                LockOptions lockOptions = new LockOptions(getActivity());
                lockOptions.lockType = lockType;
                lockOptions.style = position / 2;
                intent.putExtra(LockService.EXTRA_OPTIONS, lockOptions);
                startActivityForResult(intent, 500);

                // The ad is shown right after the activity is started, and only when a helper
                // exists.
                if (adHelper != null) {
                    adHelper.show();
                }
            }
        });

        // A view built again for the same fragment replaces the helper of the one before.
        if (adHelper != null) {
            adHelper.destroy();
        }
        // The helper takes the container's context and starts loading as soon as the view is
        // built; a grid tap later calls show() on it.
        adHelper = new AdHelper(context);
        adHelper.load();

        return view;
    }

    /**
     * Destroying the helper and setting the field to null means a rebuilt view or a late tap never
     * reaches a released helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adHelper != null) {
            adHelper.destroy();
            adHelper = null;
        }
    }

    /**
     * Items are only thumbnail drawables; getItem and getItemId carry no data, so the click
     * handler relies on the position alone.
     */
    private static class PasswordGridAdapter extends BaseAdapter {

        /**
         * The order matters: password and pattern thumbnails alternate, and the click handler
         * derives the lock type and style from the index, so styles have to be added as pairs to
         * keep that mapping.
         */
        int[] thumbnails =
                {R.drawable.thumb_password_style_0,
                        R.drawable.thumb_pattern_style_0,
                        R.drawable.thumb_password_style_1,
                        R.drawable.thumb_pattern_style_1,
                        R.drawable.thumb_password_style_2,
                        R.drawable.thumb_pattern_style_2,
                        R.drawable.thumb_password_style_3,
                        R.drawable.thumb_pattern_style_3};

        private Context context;
        private GridView gridView;
        private int thumbnailSpacing;
        /**
         * The inflater is static, so each new adapter replaces the one shared by all instances.
         */
        private static LayoutInflater inflater;
        private int lastPosition = 0;

        public PasswordGridAdapter(Context context, GridView gridView) {
            super();

            this.context = context;
            this.gridView = gridView;

            Resources resources = this.context.getResources();
            // The spacing is subtracted from every cell's width when the cell is sized in getView.
            this.thumbnailSpacing = resources.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            if (thumbnails == null) {
                return 0;
            }
            return thumbnails.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder holder;
            // A recycled cell reuses the holder stored in its tag, so the child lookups run only
            // when a cell is first inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.fragment_dyi_gridview_password_items, null);
                holder = new ViewHolder();
                holder.rootView = (FrameLayout) view.findViewById(R.id.root_view);
                holder.imageView = (ImageView) view.findViewById(R.id.imgMain);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // Cell size follows the grid width and the screen's aspect ratio
            int width =
                    gridView.getWidth() / context.getResources()
                            .getInteger(R.integer.password_grid_columns)
                            - thumbnailSpacing;
            // Layout params are replaced only when the cell's current width differs from the
            // target; a newly inflated cell has width 0 before layout, so it gets params here.
            // Example: a 1080-pixel grid with 2 columns and 16-pixel spacing gives width 540 - 16
            // = 524.
            if (holder.rootView.getWidth() != width) {
                // The context must be an Activity here, because its window manager supplies the
                // display size.
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int heightPixels = metrics.heightPixels;
                int widthPixels = metrics.widthPixels;
                // Multiplying before dividing keeps the integer height close to the real one: a
                // 1080x1920 display with width 524 gives 1920 * 524 / 1080 = 931.
                AbsListView.LayoutParams cellLayoutParams =
                        new AbsListView.LayoutParams(width, heightPixels * width / widthPixels);
                holder.rootView.setLayoutParams(cellLayoutParams);
            }

            // The position ranges from 0 to 7, because getCount returns the array's length.
            holder.imageView.setImageResource(thumbnails[position]);

            return view;
        }

        static class ViewHolder {
            public FrameLayout rootView;
            public ImageView imageView;
        }

    }
}
