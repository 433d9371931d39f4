/*
 * Fragment that shows a photo list in a grid and keeps it in step with deletions and uploads. Its
 * photos, user and owner flag come from the arguments set by newInstance and are read in
 * onActivityCreated, after onCreate has already built the adapter. The list reference is then
 * handed to the adapter, so adding or removing here followed by notifyDataSetChanged updates the
 * grid. While the fragment lives it registers a DeletePhotoReceiver on its activity and removes
 * the matching photo when told.
 */
package com.talderex.highlife.ui.gallery;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.receiver.DeletePhotoReceiver;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.User;

import java.util.ArrayList;
import java.util.List;

public class PhotoGrid extends Fragment implements DeletePhotoReceiver.DeletePhotoListener {
    private boolean mIsMine;
    private int mPhotoThumbSize;
    private int mPhotoThumbSpacing;
    private PhotoAdapter mAdapter;
    private ArrayList<Photo> mPhotos;
    private UserProfile mCurrentUser;
    private DeletePhotoReceiver mBroadcastReceiver;

    public PhotoGrid() {
    }

    /**
     * Photos, user and ownership go into the arguments so they survive re-creation. They are read
     * back in onActivityCreated.
     */
    public static PhotoGrid newInstance(ArrayList<Photo> photos, User currentUser, boolean isMine) {
        PhotoGrid f = new PhotoGrid();
        Bundle b = new Bundle();
        b.putParcelableArrayList("extra_photos", photos);
        b.putParcelable("extra_data", currentUser);
        b.putBoolean("extra_FLAG", isMine);
        f.setArguments(b);
        return f;
    }

    /**
     * Builds its own list from the given photos, with null treated as empty.
     */
    public PhotoGrid(List<Photo> photos) {
        mPhotos = new ArrayList<Photo>();

        if (photos != null) {
            mPhotos.addAll(photos);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new PhotoAdapter(getActivity());
        // mPhotos is still null here unless the list constructor was used, so the grid starts
        // empty until onActivityCreated sets the list.
        mAdapter.setData(mPhotos);

        mPhotoThumbSize = getResources().getDimensionPixelSize(R.dimen.photo_grid_size);
        mPhotoThumbSpacing = getResources().getDimensionPixelSize(R.dimen.photo_grid_space);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_grid, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.grid_photo);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is passed as text, together with the whole list and the
                // owner flag.
                UIUtils.startPhotosDetailActivity(getActivity(), mPhotos,
                        String.valueOf(position), mIsMine);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // When arguments exist their list replaces any list the constructor built.
            mPhotos = args.getParcelableArrayList("extra_photos");
            mCurrentUser = (UserProfile) args.getParcelable("extra_data");
            mIsMine = args.getBoolean("extra_FLAG");
        }
        mAdapter.setData(mPhotos);
        enableDeleteReceive(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disableDeleteReceive(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume so the cells match the list as it stands.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeletePhoto(String photoId) {
        // A delete broadcast that arrives before the list or adapter exists is ignored.
        if (mPhotos == null || mAdapter == null){
            return ;
        }
        Photo photo;
        int position = -1;

        // Linear search by id; only the first match is removed, e.g. an id found at index 3
        // removes that row and shifts later rows up.
        for (int i = 0; i < mPhotos.size(); i++) {
            photo = mPhotos.get(i);
            if (photo.id.equals(photoId)) {
                position = i;
                break;
            }
        }

        if (position != -1){
            mPhotos.remove(position);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void addPhoto(Photo photo) {
        if (mPhotos != null) {
            // New photos go first, at index 0; the grid is refreshed even when there is no list.
            mPhotos.add(0, photo);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void enableDeleteReceive(Context context) {
        // A rebuilt view runs onActivityCreated again; the earlier receiver goes first.
        disableDeleteReceive(context);
        // The receiver is registered on the activity context rather than the fragment, so
        // onDestroy has to remove it from that same context.
        mBroadcastReceiver = new DeletePhotoReceiver();
        IntentFilter filter = new IntentFilter(
                "com.talderex.highlife.action.delete.photo");
        context.registerReceiver(mBroadcastReceiver, filter);
        mBroadcastReceiver.setDeleteListener(this);
    }

    private void disableDeleteReceive(Context context) {
        // Unregister failures, such as for a receiver that was never registered, are printed and
        // swallowed; the field is cleared only when no exception is thrown.
        try {
            if (mBroadcastReceiver != null) {
                context.unregisterReceiver(mBroadcastReceiver);
            }
            mBroadcastReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
