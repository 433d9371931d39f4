/*
 * Shows a dialog with a captcha image and a text field inside an activity that must implement
 * CaptchaDialogListener. show packs the CaptchaError into the fragment arguments, onCreate reads
 * it back, and onCreateDialog loads its image URL and wires the confirm button to the listener.
 * The listener receives the fragment itself, from which getCaptchString and getCaptchToken give
 * the typed text and the captcha token once the dialog view exists.
 */
package com.talderex.highlife.dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talderex.highlife.R;
import com.talderex.highlife.model.CaptchaError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class CaptchDialogFragment extends BaseDialogFragment {

    private final static String ARG_CAPCHA = "captcha";

    private CaptchaDialogListener mListener;
    private CaptchaError mCaptcha;
    private ImageView mCaptchaImageView;
    private EditText mCaptchaTextView;
    private Button mOk;
    /**
     * Memory and disc caching are off, so each display fetches the image from the URL again
     * instead of reusing a stored copy. The default picture shows while loading or when the URI is
     * empty.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions options = new DisplayImageOptions.Builder()
    .cacheInMemory(false)
    .cacheOnDisc(false)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    .showImageForEmptyUri(R.drawable.ic_picture_default)
    .showStubImage(R.drawable.ic_picture_default)
    .delayBeforeLoading(0)
    .resetViewBeforeLoading(true)
    .build();

    /**
     * The request code travels in the arguments built by createArguments, and the fragment is
     * tagged with its simple class name.
     */
    public static void show(FragmentActivity context, int requestCode, CaptchaError captcha) {
        Bundle args = createArguments(null, null, requestCode);
        args.putParcelable(ARG_CAPCHA, captcha);
        CaptchDialogFragment fragment = new CaptchDialogFragment();
        show(context, fragment, args, CaptchDialogFragment.class.getSimpleName());
    }

    /**
     * The captcha is read from the arguments rather than from a field set in show, so it is
     * available again when the system recreates the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCaptcha = args.getParcelable(ARG_CAPCHA);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.captcha_dialog, null);
        mCaptchaImageView = (ImageView) view.findViewById(R.id.iv_captcha_string);
        mCaptchaTextView = (EditText) view.findViewById(R.id.et_captcha_string);
        mOk = (Button) view.findViewById(R.id.btn_confirm);
        // This button belongs to the inflated layout, not to the AlertDialog, so tapping it does
        // not dismiss the dialog; the click only notifies the listener.
        mOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(mListener != null) {
                    mListener.onClickPositivieButton(CaptchDialogFragment.this);
                }
            }
        });
        if (mCaptcha != null) {
            ImageLoader.getInstance().displayImage(mCaptcha.getCaptchaUrl(), mCaptchaImageView, options);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.input_captcha).setView(view);
        return builder.create();
    }

    /**
     * Throws a ClassCastException naming the activity when the host does not implement
     * CaptchaDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (CaptchaDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implements CaptchaDialogListener");
        }
    }

    /**
     * Returns the trimmed user input. mCaptchaTextView is assigned in onCreateDialog, so calling
     * this earlier throws a NullPointerException.
     */
    public String getCaptchString() {
        return mCaptchaTextView.getText().toString().trim();
    }

    /**
     * Returns null when no captcha was supplied in the arguments.
     */
    public String getCaptchToken() {
        return mCaptcha != null ? mCaptcha.getCaptchaToken() : null;
    }

    /**
     * Callback for the confirm button. It receives the fragment so the host can read the input and
     * the token from it.
     */
    public interface CaptchaDialogListener{
        public void onClickPositivieButton(BaseDialogFragment dialogFragment);
    }
}
