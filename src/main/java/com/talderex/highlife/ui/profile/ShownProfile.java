/*
 * Shows a user's profile: name, avatar, gender and star sign, distance with last location time,
 * bio and a row of photo thumbnails, with actions to open a web page for the user, send mail,
 * report or block. onCreate reads the intent extra "extra_FLAG". "nei" brings a ready
 * WrappedNeighbours and goes straight to the photo fetch, while "topic" brings a User that is
 * shown as a placeholder and then replaced by a fetched geo profile. init fills the views and sets
 * mUserID, which the menu, the report and block tasks and the profile fetch read. Reporting runs
 * in three steps: fetch reasons, show a choice dialog, send the chosen id.
 */
package com.talderex.highlife.ui.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.api.ApiError;
import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.HighLifeApplication;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.GeoUser;
import com.talderex.highlife.model.Photo;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.model.WrappedNeighbours;
import com.talderex.highlife.support.SafeAsyncTask.SafeAsyncTask;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.ErrorHandler;
import com.talderex.highlife.utils.ImageUtils;
import com.talderex.highlife.utils.MiscUtils;
import com.talderex.highlife.utils.TimeUtils;
import com.talderex.highlife.utils.Toaster;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.highlife.utils.Utils;
import com.talderex.model.group.Reason;
import com.talderex.model.group.User;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShownProfile extends BaseActivity {

	/**
	 * Number of thumbnail columns; initThumbGallery also divides the usable width by it to size
	 * the square cells.
	 */
	private static final int THUMB_ITEM_COUNT = 5;
	/**
	 * A dimension resource id, not a pixel count; it is resolved with getDimensionPixelSize when
	 * the cells are sized.
	 */
	private static final int THUMB_ITEM_HORIZONTAL_SPACING = R.dimen.meduim_margin;

	private static final int MENU_REPORT = 0;
	private static final int MENU_BLOCK = 1;
	/**
	 * Id of the profile shown; only init sets it, so it stays null when init got no neighbours.
	 */
	private String mUserID;
	private MenuItem mReportItem;
	private MenuItem mBlockItem;
	/**
	 * Reasons fetched by GetReportReasonTask, and the id currently checked in the report dialog,
	 * which ReportUserTask sends.
	 */
	private Reason mReason;
	private String mReasonID;

	@InjectView(R.id.tv_default_thumb_gallery)
	TextView mDefaultThumb;
	@InjectView(R.id.grid_photo)
	GridView mGridView;
	private ThumbPhotoAdapter mThumbPhotoAdapter;
	/**
	 * Shared list of the user's photos: GetPhotosTask refills it, and the grid's click listener
	 * hands it to the photo activities.
	 */
	private ArrayList<Photo> mPhotos;
	private GetPhotosTask mGetPhotosTask;

	@InjectView(R.id.iv_shown_profile_avatar)
	ImageView mAvatar;

	@InjectView(R.id.tv_shown_profile_user_name)
	TextView mUserName;

	@InjectView(R.id.tv_shown_profile_user_info)
	TextView mUserInfo;

	@InjectView(R.id.tv_shown_profile_location_info)
	TextView mLocationInfo;
	@InjectView(R.id.tv_into_douban_profile)
	TextView mIntoDouban;
	@InjectView(R.id.bt_shown_profile_send_mail)
	Button mSendMsg;
	@InjectView(R.id.tv_shown_profile_user_desc)
	TextView mDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shown_profile);
		ButterKnife.inject(this);

		// The flag picks where the profile comes from; with any other value neighbours stays null
		// and the views keep their layout defaults.
		Intent intent = getIntent();
		String flag = intent.getStringExtra("extra_FLAG");
		WrappedNeighbours neighbours = null;
		if (flag.equals("nei")) {
			neighbours = intent.getParcelableExtra("extra_data");
		} else if (flag.equals("topic")) {
			User tempUser = intent.getParcelableExtra("extra_data_0");
			// A placeholder built from the topic's User, holding little more than id, name and
			// avatars until GetNeighboursTask replaces it.
			neighbours = getNeighbours(tempUser);
		}
		// init must run before GetNeighboursTask starts, because the task fetches by the mUserID
		// that init sets.
		init(neighbours);
		if (neighbours != null) {
			if (flag.equals("nei")) {
				startGetPhotosTask(neighbours.id);
			} else if (flag.equals("topic")) {
				new GetNeighboursTask(this, R.string.loading).start();
			}

		}
		// The click handlers keep this first object, so on the topic path they use the
		// placeholder's id and name even after the fetched profile is shown.
		initClick(neighbours);

		if (neighbours != null) {
			setActionBarTitle(neighbours.name);
			setTitlecenterlized();

		}
	}

	private void initClick(final WrappedNeighbours neighbours) {
		if (neighbours != null) {
			mIntoDouban.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIUtils.startWebBrowserActivity(ShownProfile.this,
							"http://m.talderex.com/people/" + neighbours.id + "/", neighbours.name);
				}
			});
			mSendMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UIUtils.startSendMailActivity(ShownProfile.this, neighbours);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Report and block are added only when the shown id differs from the signed-in user's;
		// mUserID comes from init.
		if (!mUserID.equals(MiscUtils.getCurrentUser().id)) {
			mReportItem = menu.add(0, MENU_REPORT, 0, getString(R.string.report_user));
			MenuItemCompat.setShowAsAction(mReportItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
			mBlockItem = menu.add(0, MENU_BLOCK, 0, getString(R.string.block_user));
			MenuItemCompat.setShowAsAction(mBlockItem, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REPORT:
			// Only fetches the reasons; the dialog opens from the task's onSuccess.
			new GetReportReasonTask(this, R.string.loading).execute();
			return true;
		case MENU_BLOCK:
			new BlockTask(mUserID).execute();
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is built and shown here, and the superclass result is returned. It reads
		// mReason, so GetReportReasonTask stores it before calling showDialog.
		// the first reason is checked by default
		mReasonID = (mReason != null && mReason.report_topic_reasons.size() > 0)
				? mReason.report_topic_reasons.get(0).id : null;
		new AlertDialog.Builder(this)
				.setTitle(R.string.report_user)
				.setSingleChoiceItems(getReportReasons(mReason), 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same list that getReportReasons copied, so the
						// positions line up one to one.
						mReasonID = mReason.report_topic_reasons.get(which).id;
					}
				})
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Sends whatever is checked when OK is pressed: the first reason unless
						// the user picked another, or null when the list was empty.
						new ReportUserTask(mReasonID).execute();

					}
				}).show();
		return super.onCreateDialog(id);
	}

	/**
	 * Copies each reason's value in list order for the dialog; a null Reason gives a null array.
	 */
	private String[] getReportReasons(Reason reason) {
		String[] reasons = null;
		if (reason != null) {
			reasons = new String[reason.report_topic_reasons.size()];
			for (int i = 0; i < reason.report_topic_reasons.size(); i++) {
				reasons[i] = reason.report_topic_reasons.get(i).value;
			}
		}
		return reasons;
	}

	private class GetReportReasonTask extends ProgressDialogTask<Reason> {

		public GetReportReasonTask(FragmentActivity activity, int resID) {
			super(activity, resID);
		}

		@Override
		protected Reason run(UserProfile userProfile) throws Exception {
			return ApiUtils.getReportReason();
		}

		@Override
		protected void onSuccess(Reason t) throws Exception {
			super.onSuccess(t);
			mReason = t;
			showDialog(1);
		}

	}

	private class ReportUserTask extends SafeAsyncTask<Void> {
		private String reasonId;

		private ReportUserTask(String reasonId) {
			this.reasonId = reasonId;
		}

		@Override
		public Void call() throws Exception {
			// Reports the shown user with the chosen reason; the toast appears only through
			// onSuccess.
			ApiUtils.reportUser(mUserID, reasonId);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			super.onSuccess(t);
			Toaster.showShort(ShownProfile.this, getString(R.string.report_success));
		}

	}

	private class BlockTask extends SafeAsyncTask<Void> {
		private String userId;

		private BlockTask(String id) {
			userId = id;
		}

		@Override
		public Void call() throws Exception {
			// Uses the id given at construction, not the field, so a later change of mUserID does
			// not affect a running task.
			ApiUtils.blockUser(userId);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			super.onSuccess(t);
			Toaster.showShort(ShownProfile.this, getString(R.string.block_complete));
		}

	}

	/**
	 * Fills every part of the profile from one WrappedNeighbours; null leaves all views as they
	 * are. On the topic path it runs twice, and the second run builds a fresh adapter and photo
	 * list.
	 */
	private void init(WrappedNeighbours neighbours) {
		if (neighbours != null) {
			mUserID = neighbours.id;
			String avatar = neighbours.largeAvatar != null ? neighbours.largeAvatar : neighbours.avatar;
			initUserInfo(neighbours.name, avatar, neighbours.description);
			initNeighbourInfo(neighbours.gender, neighbours.birthday, neighbours.showBirthday, neighbours.distance,
					neighbours.updateLocationTime, neighbours.description);
			initThumbGallery(neighbours);
			// The send button is hidden on one's own profile; nothing here shows it again, so a
			// second run keeps it hidden.
			if (TextUtils.equals(neighbours.id, MiscUtils.getCurrentUser().id)) {
				mSendMsg.setVisibility(View.GONE);
			}
		}
	}

	private void initUserInfo(String name, String avatar, String desc) {
		ImageUtils.displayAvatar(avatar, mAvatar);
		mUserName.setText(name);
		// An empty desc leaves the text alone here; initNeighbourInfo, called right after, sets
		// the default bio in that case.
		if (!TextUtils.isEmpty(desc)) {
			mDesc.setText(desc);
		}
	}

	private void initNeighbourInfo(String gender, String birthday, String showBirthday, String distance,
			long updateLocationTime, String desc) {
		String ch_gender = "";
		String ch_constellation = getText(R.string.birthday_unknown).toString();
		if (!TextUtils.isEmpty(gender)) {
			// Any non-empty value other than "male" is shown as female.
			ch_gender = (gender.equals("male") ? getText(R.string.male) : getText(R.string.female)).toString();
		}
		// "false" hides the age but still shows the sign. Any other value, null included, shows
		// "age岁, sign" when a birthday exists, or the "unknown" text when it does not.
		if ("false".equals(showBirthday)) {
			ch_constellation = Utils.getConstellation(birthday);
		} else if (birthday != null && !birthday.equals("")) {
			ch_constellation = Utils.getAge(birthday) + "岁, " + Utils.getConstellation(birthday);
		}
		// Without a gender the info line is left unset, which is the case for the topic
		// placeholder.
		if (!TextUtils.isEmpty(ch_gender)) {
			mUserInfo.setText(ch_gender + ", " + ch_constellation);
		}

		// getNeighbours passes "" and 0 for one's own profile or a missing geography, which skips
		// this block. The distance string is read as whole metres. For example, "57" shows "57m |
		// time", and "1234" gives 1.234, shown as "1.23km | time". A negative value sets nothing,
		// and a non-integer string throws NumberFormatException from Integer.valueOf.
		if (!TextUtils.isEmpty(distance) && updateLocationTime > 0) {
			String time = TimeUtils.getTime(updateLocationTime);
			if (Integer.valueOf(distance) < 100 && Integer.valueOf(distance) >= 0) {
				mLocationInfo.setText(distance + "m | " + time);
			} else if (Integer.valueOf(distance) >= 100) {
				DecimalFormat df = new DecimalFormat("0.00");
				mLocationInfo.setText(df.format(Double.valueOf(distance) / 1000) + "km | " + time);
			}
		}
		mDesc.setMovementMethod(new ScrollingMovementMethod());
		if (!TextUtils.isEmpty(desc)) {
			mDesc.setText(desc);
		} else {
			mDesc.setText(R.string.bio_default);
		}
	}

	private void initThumbGallery(final WrappedNeighbours neighbours) {
		mPhotos = new ArrayList<Photo>();
		// A new list and adapter on each call, so a second init drops the photos already loaded
		// until the next fetch refills them.
		mThumbPhotoAdapter = new ThumbPhotoAdapter(getApplicationContext(), false);
		mDefaultThumb.setText(getText(R.string.no_photo));
		mThumbPhotoAdapter.setDrawable(R.drawable.ic_gallery_more, R.drawable.ic_gallery_add);
		mGridView.setAdapter(mThumbPhotoAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Type 0 is a photo and opens the detail view at its position; type 2 opens the
				// full gallery; other types do nothing.
				int type = mThumbPhotoAdapter.getItemViewType(position);
				if (type == 0) {
					UIUtils.startPhotosDetailActivity(ShownProfile.this, mPhotos, String.valueOf(position), false);
				} else if (type == 2) {
					UIUtils.startPhotoGalleryActivity(ShownProfile.this, neighbours, mPhotos, false);
				}
			}
		});

		mThumbPhotoAdapter.setNumColumns(THUMB_ITEM_COUNT);

		mGridView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = null;
		int screenWidthPx = 0;
		display = wm.getDefaultDisplay();
		screenWidthPx = display.getWidth() - mGridView.getListPaddingLeft() - mGridView.getListPaddingRight();
		// square cells: the width left after the spacing between the columns, split evenly
		int cellSizePx = (screenWidthPx - getResources().getDimensionPixelSize(THUMB_ITEM_HORIZONTAL_SPACING)
				* (THUMB_ITEM_COUNT - 1))
				/ THUMB_ITEM_COUNT;
		// For example, 1080 px of usable width with 16 px spacing gives (1080 - 16 * 4) / 5 = 203
		// px per cell. A width too small for the gaps gives zero or less, and then the sizes are
		// left unchanged.
		if (cellSizePx > 0) {

			// One row of cells plus vertical padding. The grid and the no-photo text get the same
			// height, so swapping them in updateThumbGallery does not shift the layout below.
			int newHeight = cellSizePx + mGridView.getListPaddingTop() + mGridView.getListPaddingBottom();

			if (mGridView.getHeight() != newHeight) {
				mGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						newHeight));
			}

			if (mDefaultThumb.getHeight() != newHeight) {
				mDefaultThumb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						newHeight));
			}
		}
	}

	private void updateThumbGallery(List<Photo> photos) {
		// Null or empty shows the no-photo text instead of the grid.
		if (photos != null && photos.size() > 0) {
			mDefaultThumb.setVisibility(View.GONE);
			mThumbPhotoAdapter.setData(photos);
			mGridView.setVisibility(View.VISIBLE);
		} else {
			mDefaultThumb.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}
	}

	private class GetPhotosTask extends AsyncTask<String, Void, List<Photo>> {

		@Override
		protected List<Photo> doInBackground(String... params) {
			List<Photo> photos = null;
			try {
				// Any failure is printed and leaves null, which onPostExecute treats as no photos.
				photos = ApiUtils.getPhotos(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photos;
		}

		@Override
		protected void onPostExecute(List<Photo> result) {
			mPhotos.clear();
			if (result != null) {
				mPhotos.addAll(result);
			}
			updateThumbGallery(mPhotos);
		}
	}

	private void startGetPhotosTask(String userId) {
		if (mGetPhotosTask != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older fetch
			// cancelled here does not overwrite the list.
			mGetPhotosTask.cancel(true);
		}
		mGetPhotosTask = new GetPhotosTask();
		mGetPhotosTask.execute(new String[] { userId });
	}

	private class GetNeighboursTask extends ProgressDialogTask<WrappedNeighbours> {
		public GetNeighboursTask(FragmentActivity activity, int resID) {
			super(activity, resID);
		}

		@Override
		protected WrappedNeighbours run(UserProfile userProfile) throws Exception {
			WrappedNeighbours neighbours = null;
			try {
				// Fetches by mUserID, the placeholder's id that init set in onCreate.
				neighbours = getNeighbours(ApiUtils.getGeoUserProfile(mUserID));
			} catch (ApiError e) {
				// A user-not-found error yields null, so onSuccess's init(null) keeps the
				// placeholder and no photos are fetched; every other ApiError is rethrown.
				if (e.code != ErrorHandler.ErrorCode.API_ERROR_USER_NOT_FOUND) {
					throw e;
				}
			}
			return neighbours;
		}

		@Override
		protected void onSuccess(WrappedNeighbours t) throws Exception {
			super.onSuccess(t);
			init(t);
			if (t != null) {
				startGetPhotosTask(t.id);
			}
		}
	}

	/**
	 * Turns a fetched GeoUser into the profile model. Distance and location time are filled only
	 * for another user with a geography, and distance also needs a last known location; otherwise
	 * "" and 0 make initNeighbourInfo skip the location line.
	 */
	private WrappedNeighbours getNeighbours(GeoUser user) {
		LocationManager locationManager = (LocationManager) HighLifeApplication.getApp().getSystemService(
				Context.LOCATION_SERVICE);
		Location location = Utils.getLastLocation(locationManager);
		WrappedNeighbours neighbours = new WrappedNeighbours();
		neighbours.id = user.id;
		neighbours.name = user.name;
		neighbours.gender = user.gender;
		neighbours.description = user.description;
		if (location != null && user.geography != null && !user.id.equals(MiscUtils.getCurrentUser().id)) {
			neighbours.distance = Utils.getDistance(location.getLatitude(), location.getLongitude(),
					Double.valueOf(user.geography.latitude), Double.valueOf(user.geography.longitude));
		} else {
			neighbours.distance = "";
		}
		neighbours.largeAvatar = user.largeAvatar;
		neighbours.birthday = user.birthday;
		neighbours.showBirthday = user.showBirthday;
		if (user.geography != null && !user.id.equals(MiscUtils.getCurrentUser().id)) {
			neighbours.updateLocationTime = user.geography.updateLocationTime;
		} else {
			neighbours.updateLocationTime = 0;
		}
		neighbours.avatar = user.avatar;
		return neighbours;
	}

	/**
	 * Placeholder for the topic path. The User supplies only id, name and avatars; the rest is
	 * blank, so initNeighbourInfo skips the info and location lines and shows the
	 * not_andustar_user text as the bio.
	 */
	private WrappedNeighbours getNeighbours(User user) {
		WrappedNeighbours neighbours = new WrappedNeighbours();
		neighbours.id = user.id;
		neighbours.name = user.name;
		neighbours.avatar = user.avatar;
		neighbours.gender = "";
		neighbours.description = getText(R.string.not_andustar_user).toString();
		neighbours.distance = "";
		neighbours.largeAvatar = user.largeAvatar;
		neighbours.birthday = "";
		neighbours.showBirthday = "";
		neighbours.updateLocationTime = 0;
		return neighbours;
	}
}
