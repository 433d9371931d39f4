// Stands in for another app's account chooser, the one answering
// com.talderex.action.group.THIRDLOGIN: it signs the person in on its side and hands back a token
// that the server (stand-in) exchanges for a session (auth/exchange).
package com.talderex.stub.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns RESULT_OK with {@link #token} as the "token" extra and finishes, as the chooser does once
 * an account is picked. A run or test registers it with the package manager for the action.
 */
public class AccountChooser extends Activity {

    /** The token handed back: by default the seeded third-party token of the member lena. */
    public static volatile String token = "tp-lena-7f3a";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("token", token));
        finish();
    }
}
