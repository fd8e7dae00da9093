/*
 * Creates one shared kind-1 ScanClient named Auth.GOOGLE_SIGN_IN_API when the class loads.
 */
package app.signin;

import app.model.RequestConfig;

public abstract class SignInApi {

    public static final ScanClient API;

    static {
        RequestConfig request = new RequestConfig(0);
        API = new ScanClient("Auth.GOOGLE_SIGN_IN_API", new ApiCallbacks(1), request);
    }
}
