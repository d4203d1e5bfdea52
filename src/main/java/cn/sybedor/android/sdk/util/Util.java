/*
 * Helpers for the calling app's own package: one sends an auth token and secret as a broadcast,
 * and the other looks up a resource ID from its name and type at runtime.
 */
package cn.sybedor.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import cn.sybedor.android.sdk.KPConstants;
import cn.sybedor.android.sdk.bean.KPAuth;

public class Util {

    public static void broadcastAuth(Context context, KPAuth auth) {
        Intent intent = new Intent();
        intent.setAction(KPConstants.ACTION_KP_AUTH);
        // Setting the package limits delivery to receivers in this same app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(KPConstants.KP_BROADCAST_TOKEN, auth.getToken());
        intent.putExtra(KPConstants.KP_BROADCAST_SECRET, auth.getSecret());
        context.sendBroadcast(intent);
    }

    public static enum ResType {
        id, drawable, string, layout, array, color,
    }

    public static int getResourceID(Context context, String name, ResType type) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no resource matches the name and type.
        return res.getIdentifier(name, type.name(), context.getPackageName());
    }

}
