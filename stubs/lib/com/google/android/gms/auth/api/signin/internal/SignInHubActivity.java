package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;

/** Stand-in for the Play-services sign-in activity; sign-in services are not rebuilt. */
public class SignInHubActivity extends Activity {
}
