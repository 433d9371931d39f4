/*
 * Shows details of a group. onCreate inflates the layout, binds the four text views and starts
 * GetGroupInfoTask. The task's run fetches a Group through ApiUtils.getGroupInfo, and its
 * onSuccess writes the member count, owner, creation text and a linkified description into those
 * views.
 */
package com.talderex.highlife.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.talderex.highlife.BaseActivity;
import com.talderex.highlife.R;
import com.talderex.highlife.dialogfragment.ProgressDialogTask;
import com.talderex.highlife.model.UserProfile;
import com.talderex.highlife.utils.ApiUtils;
import com.talderex.highlife.utils.MyLinkfy;
import com.talderex.highlife.utils.UIUtils;
import com.talderex.model.group.Group;

public class GroupInfo extends BaseActivity {

    private GetGroupInfoTask mGetGroupInfoTask;

    @InjectView(R.id.members)
    TextView mMembers;

    @InjectView(R.id.owner)
    TextView mOwner;

    @InjectView(R.id.birth)
    TextView mBirth;

    @InjectView(R.id.group_desc)
    TextView mDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_info);
        setActionBarTitle(R.string.group_name);
        // Binding must follow setContentView, because the injector looks the views up in the
        // content just set and throws if any is missing.
        ButterKnife.inject(this);

        startInitGroupInfo();
    }

    private void startInitGroupInfo() {
        // The task is built once and reused by any later call.
        if (mGetGroupInfoTask == null) {
            mGetGroupInfoTask = new GetGroupInfoTask(this, R.string.get_group_info);
        }
        mGetGroupInfoTask.start();
    }

    private class GetGroupInfoTask extends ProgressDialogTask<Group> {

        public GetGroupInfoTask(FragmentActivity activity, int resID) {
            super(activity, resID);
        }

        @Override
        protected Group run(UserProfile userProfile) throws Exception {
            return ApiUtils.getGroupInfo();
        }

        @Override
        protected void onSuccess(Group group) throws Exception {
            mMembers.setText(String.format(getString(R.string.group_member_count), group.memberCount));
            // Requires group.owner to be non-null; otherwise this throws NullPointerException
            // inside onSuccess.
            mOwner.setText(String.format(getString(R.string.owner), group.owner.name));
            if (!TextUtils.isEmpty(group.created)) {
                // Keeps the first ten characters of created. A non-empty value shorter than ten
                // throws StringIndexOutOfBoundsException, and an empty one leaves mBirth as the
                // layout set it.
                mBirth.setText(String.format(getString(R.string.birth), group.created.substring(0, 10)));
            }
            String desc = group.desc;
            // A null or empty description leaves mDesc untouched.
            if (!TextUtils.isEmpty(desc)) {
                SpannableStringBuilder ssbContent = new SpannableStringBuilder(desc);
                // Link spans are added first; tapping one opens the tapped text in a web browser
                // activity.
                MyLinkfy.addLinks(ssbContent, new MyLinkfy.ClickSpan() {
                    @Override
                    public void onClickSpan(String text) {
                        UIUtils.startWebBrowserActivity(GroupInfo.this, text, "");
                    }
                });
                TextAppearanceSpan appearanceSpan = new TextAppearanceSpan(GroupInfo.this, R.style.Text);
                // The appearance span covers the whole description, from 0 to its length, on top
                // of the link spans.
                ssbContent.setSpan(appearanceSpan, 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDesc.setText(ssbContent);
                mDesc.setLinksClickable(true);
                MyLinkfy.addLinkMovementMethod(mDesc);
            }
            super.onSuccess(group);
        }
    }
}
