/*
 * Holds a user's session token and email, mapped from snake_case JSON keys.
 */
package com.bralelio.kiwilib;

import com.google.gson.annotations.SerializedName;

class Credentials {
    @SerializedName("session_token")
    String sessionToken;
    @SerializedName("email")
    String email;
}
