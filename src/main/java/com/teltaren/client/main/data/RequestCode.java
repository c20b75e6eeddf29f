/*
 * Permission request codes for location, each paired with the same never-ask-again message string.
 */
package com.teltaren.client.main.data;

import androidx.annotation.StringRes;

import com.teltaren.client.R;

public enum RequestCode {

    LOCATION(5695, R.string.select_never_ask_again_permissions_location2),
    BACKGROUND_LOCATION(5965, R.string.select_never_ask_again_permissions_location2),
    FORM_LOCATION(4692, R.string.select_never_ask_again_permissions_location2);

    public int code;

    /**
     * True for BACKGROUND_LOCATION and FORM_LOCATION.
     */
    public boolean isBackground() {
        return this != LOCATION;
    }

    @StringRes
    public int stringId;

    RequestCode(int code, @StringRes int stringId) {
        this.code = code;
        this.stringId = stringId;
    }

    /**
     * Lets a result callback check an incoming int against all three codes; for example, 4692
     * matches FORM_LOCATION.
     */
    public static boolean isLocationRequest(int requestCode) {
        return requestCode == LOCATION.code ||
                requestCode == BACKGROUND_LOCATION.code ||
                requestCode == FORM_LOCATION.code;
    }
}
