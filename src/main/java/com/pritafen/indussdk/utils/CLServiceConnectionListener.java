/*
 * Receives connect and disconnect callbacks for the CL service and keeps
 * npciLib.registry.clService in step with them. On connect it stores the service and reads the
 * saved registration type from the "Token" shared preferences, defaulting to
 * AppConstants.initialLabel. It then calls npciLib.registerWithCl with that type and shows a toast
 * if npciLib.registered is still false afterwards.
 */
package com.pritafen.indussdk.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.npci.upi.security.services.CLServices;
import org.npci.upi.security.services.ServiceConnectionStatusNotifier;

class CLServiceConnectionListener implements ServiceConnectionStatusNotifier {
    final NPCILib npciLib;

    CLServiceConnectionListener(final NPCILib npciLib) {
        this.npciLib = npciLib;
    }

    @Override
    public void serviceConnected(final CLServices service) {
        // The service is stored first, so it stays set even if registerWithCl throws below. Such
        // an exception is only printed, and in that case no toast appears.
        npciLib.registry.clService = service;
        final String type = npciLib.context.getSharedPreferences("Token", Context.MODE_PRIVATE).getString("type",
                AppConstants.initialLabel);
        Log.d("CL Service", "Service connected");

        try {
            npciLib.registerWithCl(type);
            if (!npciLib.registered) Toast.makeText(npciLib.context, "App not registered with CL", Toast.LENGTH_LONG).show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serviceDisconnected() {
        Log.d("CL Service", "Service disconnected");
        npciLib.registry.clService = null;
    }
}
