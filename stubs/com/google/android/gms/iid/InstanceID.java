/*
 * Stands in for Google Play services' InstanceID. Nothing leaves the machine: a token is made
 * from the app's package, the sender and the scope, so the same input gives the same token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity)) {
            throw new IOException("INVALID_SENDER");
        }
        String input = context.getPackageName() + "|" + authorizedEntity + "|" + scope;
        return scope + ":" + UUID.nameUUIDFromBytes(input.getBytes("UTF-8"));
    }

    // A token made locally is held by no server, so there is nothing to revoke.
    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity)) {
            throw new IOException("INVALID_SENDER");
        }
    }
}
