// Stand-in for libadb-android's AdbMdns (not served by the registries here): looks the ADB
// service type up with the platform's NsdManager and reports each resolved host and port.
package io.github.muntashirakon.adb.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;

public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress hostAddress, int port);
    }

    private final NsdManager nsd;
    private final String serviceType;
    private final OnAdbDaemonDiscoveredListener listener;
    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onStartDiscoveryFailed(String type, int errorCode) {}
        @Override public void onStopDiscoveryFailed(String type, int errorCode) {}
        @Override public void onDiscoveryStarted(String type) {}
        @Override public void onDiscoveryStopped(String type) {}
        @Override public void onServiceLost(NsdServiceInfo info) {}

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo i, int errorCode) {}

                @Override
                public void onServiceResolved(NsdServiceInfo i) {
                    listener.onPortChanged(i.getHost(), i.getPort());
                }
            });
        }
    };

    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = "_" + serviceType + "._tcp";
        this.listener = listener;
    }

    public void start() {
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public void stop() {
        nsd.stopServiceDiscovery(discovery);
    }
}
