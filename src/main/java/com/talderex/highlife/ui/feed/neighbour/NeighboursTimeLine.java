/*
 * Shows a paged list of nearby users, headed by the current user, in the order the server returns
 * them. getLocation fills mLatitude and mLongitude from a network or GPS fix or from the last
 * known location. Until then both hold 1000 and no server request is made. Registered as its own
 * data operator in onCreate, the fragment supplies getLatestData for the first page and getOldData
 * for later pages. Both fetch through getNeighbours and convert results with getWrappedNeighbours,
 * which filters users and measures distances from the stored coordinates. onDestroy cancels the
 * shared location listener.
 */
package com.talderex.highlife.ui.feed.neighbour;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.talderex.api.ApiError;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.model.Geography;
import com.talderex.highlife.model.Neighbours;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.model.WrappedNeighbours;
import com.talderex.highlife.ui.ListBaseFragment;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.StatUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

/**
 * Acts as its own ListDataOperatorInterface, so the paging callbacks below read the inherited
 * mData to find offsets and duplicates.
 */
public class NeighboursTimeLine extends ListBaseFragment<WrappedNeighbours> implements ListBaseFragment.ListDataOperatorInterface {

    private static final String TAG = NeighboursTimeLine.class.getSimpleName();
    /**
     * Page size asked of the server; getOldData's offset counts server rows only, so the local
     * self row is left out of it.
     */
    private static final int PER_PAGE = 20;
    // 1000 marks an unknown location
    private double mLatitude = 1000;
    /**
     * Exact comparison with the sentinel works because it is only ever assigned as the literal;
     * 1000 is outside both the latitude and longitude ranges, so it cannot be a real fix.
     */
    private double mLongitude = 1000;

    private UserProfile mCurrentUser;
    /**
     * Created once in getLocation and reused, so onDestroy can cancel whatever requests it still
     * holds.
     */
    private LocationListener mLocationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new NeighboursTimeLineAdapter(getActivity());
        // Read later by getOldData and getWrappedNeighbours to recognise the self row by id.
        mCurrentUser = MiscUtils.getCurrentUser();
        setListDataOperatorInterface(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocationListener != null) {
            ((LocationManager) HighLifeApplication.getApp().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mPullToRefreshView.setPullLabel(getString(R.string.pull_down_feed_neighbours), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        mPullToRefreshView.setPullLabel(getString(R.string.pull_up_feed_neighbours), PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        mPullToRefreshView.setReleaseLabel(getString(R.string.pull_release_feed_neighbours));
        mPullToRefreshView.setRefreshingLabel(getString(R.string.pull_refreshing_feed_neighbours));
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The list has one header view, so position 1 maps to mData index 0; a tap on the
                // header gives a negative pos and is ignored.
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= 0 && pos < mData.size()) {
                    showProfileActivity(mData.get(pos));
                }
            }
        });
        mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.head_line, null));
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public List<WrappedNeighbours> getInitData() throws IOException, ApiError {
        return null;
    }

    @Override
    public List<WrappedNeighbours> getLatestData(int count) throws IOException, ApiError {
        // Always loads from offset 0, whatever count is passed. Without a location there is no
        // server call and the list holds only the current user.
        StatUtils.onRefreshNeighbourList(getActivity());
        List<WrappedNeighbours> rows;
        if (mLatitude != 1000 && mLongitude != 1000) {
            Neighbours neighbours = getNeighbours(mLongitude, mLatitude, 0, PER_PAGE);
            if (neighbours != null && neighbours.users != null) {
                // Self is inserted at index 0; if the server returned no users, the list then has
                // size 1 and the empty notice is shown.
                neighbours.users.add(0, getMyself());
                if (neighbours == null || neighbours.users.size() == 1) {
                    Toaster.showShort(getActivity(), R.string.no_more_neighbours);
                }
            }
            // A null response yields null rows, not a list holding only self.
            rows = getWrappedNeighbours(neighbours, false);
        } else {
            // With no fix, a one-entry response holding only self is built locally; its
            // coordinates are the 1000 sentinels, which are non-empty strings, so the row survives
            // filtering.
            Neighbours ns = new Neighbours();
            ns.start = "0";
            ns.count = "1";
            ns.users = new ArrayList<>();
            ns.users.add(getMyself());
            rows = getWrappedNeighbours(ns, false);
        }
        return rows;
    }

    @Override
    public List<WrappedNeighbours> getOldData(int count) throws IOException, ApiError {
        // Example: with 21 rows shown and self at index 0, start becomes 20, the number of server
        // rows already loaded.
        int start = 0;
        if (mData == null || mData.size() == 0) {
        } else {
            start = mData.size();
            // myself is shown first but is not part of the server's paging
            if (mData.get(0).id.equals(mCurrentUser.id)) {
                start--;
            }
        }
        // Returns null when there is no fix, so the notice is shown and null rows are returned.
        Neighbours neighbours = getNeighbours(mLongitude, mLatitude, start, PER_PAGE);
        if (neighbours == null || Integer.valueOf(neighbours.count) == 0) {
            Toaster.showShort(getActivity(), R.string.no_more_neighbours);
        }
        // Union mode skips users whose id is already shown, which guards against overlap between
        // pages.
        return getWrappedNeighbours(neighbours, true);
    }

    /**
     * Location requests are asynchronous: a fix arrives later through the listener, so by the time
     * this returns only the last-known fallback can have changed the coordinates.
     */
    public void getLocation() {
        final LocationManager lm = (LocationManager) HighLifeApplication.getApp().getSystemService(Context.LOCATION_SERVICE);
        // One listener for the fragment: requesting again with it replaces its earlier request.
        if (mLocationListener == null) {
            mLocationListener = new LocationListenerProxy(lm);
        }
        if (!isLoactionServiceStarted()) {
            Toaster.showShort(getActivity(), R.string.open_network_location);
        } else {
            // Network updates are requested on every call; GPS updates only while no coordinates
            // are known.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
            }
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLatitude == 1000 && mLongitude == 1000) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
            }
            NLog.d(TAG, "Location: " + mLatitude + ", " + mLongitude);
            if (mLatitude == 1000 && mLongitude == 1000) {
                // Falls back to the last known location so a first load can go ahead before any
                // fix is delivered; a null result leaves the sentinels in place.
                Location location = Utils.getLastLocation(lm);
                if (location != null) {
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                }
            }
        }
    }

    /**
     * The guard checks the fields rather than the parameters, so callers pass the fields
     * themselves.
     */
    private Neighbours getNeighbours(double longitude, double latitude, int start, int count) throws IOException, ApiError {
        if (mLatitude != 1000 && mLongitude != 1000) {
            return ApiUtils.getNeighbours(longitude, latitude, start, count);
        }
        return null;
    }

    /**
     * Turns GeoUsers into rows. It drops null users, users without geography, users whose isBanned
     * or isSuicide is not exactly "false", duplicates when isNeedUnion is set, and users with
     * empty coordinates. A null nb or user list gives null; otherwise the list may be empty.
     */
    private List<WrappedNeighbours> getWrappedNeighbours(Neighbours nb, boolean isNeedUnion) {
        List<WrappedNeighbours> rows = new ArrayList<>();
        if (nb != null && nb.users != null) {
            for (int i = 0; i < nb.users.size(); i++) {
                WrappedNeighbours wrapped = new WrappedNeighbours();
                final GeoUser user = nb.users.get(i);
                if (user != null && user.geography != null && user.isBanned != null && user.isBanned.equals("false") && user.isSuicide != null && user.isSuicide.equals("false")) {
                    if (isInTheList(user, isNeedUnion)) {
                        continue;
                    } else {
                        wrapped.id = user.id;
                        wrapped.name = user.name;
                        wrapped.avatar = user.avatar;
                        wrapped.largeAvatar = user.largeAvatar;
                        wrapped.birthday = user.birthday;
                        wrapped.gender = user.gender;
                        wrapped.description = user.description;
                        wrapped.showBirthday = user.showBirthday;
                        wrapped.updateLocationTime = user.geography.updateLocationTime;
                        if (!TextUtils.isEmpty(user.geography.latitude) && !TextUtils.isEmpty(user.geography.longitude)) {
                            // Self gets distance 0 directly instead of being measured from its own
                            // stored coordinates.
                            if (wrapped.id.equals(mCurrentUser.id)) { // current user
                                wrapped.distance = "0";
                            } else {
                                // The adapter later parses this string with Long.valueOf, so it
                                // must hold whole metres.
                                wrapped.distance = Utils.getDistance(mLatitude, mLongitude, Double.valueOf(user.geography.latitude), Double.valueOf(user.geography.longitude));
                            }
                            rows.add(wrapped);
                        }
                    }
                }
            }
        } else {
            rows = null;
        }
        return rows;
    }

    /**
     * Stores the first fix in the fragment's coordinates, then unregisters itself from every
     * provider, so the position stays fixed until getLocation requests again.
     */
    private class LocationListenerProxy implements LocationListener {
        private LocationManager manager;

        private LocationListenerProxy(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            manager.removeUpdates(this);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    private void showProfileActivity(WrappedNeighbours user) {
        UIUtils.startShownNeighbourProfileActivity(getActivity(), user);
    }

    /**
     * True if either the network or the GPS provider is enabled; otherwise getLocation shows a
     * prompt to turn location on.
     */
    private boolean isLoactionServiceStarted() {
        final LocationManager lm = (LocationManager) HighLifeApplication.getApp().getSystemService(Context.LOCATION_SERVICE);
        return (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Builds the self row from a fresh read of the current user, with update time 0 and the stored
     * coordinates, which are 1000 when no fix exists.
     */
    private GeoUser getMyself() {
        mCurrentUser = MiscUtils.getCurrentUser();
        GeoUser user = new GeoUser();
        user.id = mCurrentUser.id;
        user.name = mCurrentUser.name;
        user.isBanned = "false";
        user.isSuicide = "false";
        user.avatar = mCurrentUser.avatar;
        user.largeAvatar = mCurrentUser.largeAvatar;
        user.birthday = mCurrentUser.birthday;
        user.showBirthday = mCurrentUser.showBirthday;
        user.gender = mCurrentUser.gender;
        user.description = mCurrentUser.description;
        Geography myself = new Geography();
        myself.updateLocationTime = 0;
        myself.latitude = String.valueOf(mLatitude);
        myself.longitude = String.valueOf(mLongitude);
        user.geography = myself;
        return user;
    }

    /**
     * Linear scan of mData by id; with isNeedUnion false it always returns false, so first pages
     * are not checked against existing rows.
     */
    private boolean isInTheList(GeoUser user, boolean isNeedUnion) {
        if (mData != null && !mData.isEmpty() && isNeedUnion) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).id.equals(user.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Within the first 80 positions it animates back to the top; farther down it jumps with
     * setSelection instead of animating through many rows.
     */
    public void scrollToHeader() {
        if (mListView != null) {
            if (mListView.getFirstVisiblePosition() < 80) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mListView.smoothScrollToPositionFromTop(0, 0);
                } else {
                    // smoothScrollToPositionFromTop needs API 11
                    mListView.smoothScrollToPosition(0);
                }
            } else {
                mListView.setSelection(0);
            }
        }
    }

    /**
     * Starts the inherited refresh task and shows the pull-to-refresh spinner.
     */
    public void refresh() {
        startRefreshTask(false);
        mPullToRefreshView.setRefreshing();
    }

}
