/*
 * Finds the first network interface that is up and not loopback, and passes its name to the
 * callback synchronously on the calling thread. If no such interface exists, or the lookup fails,
 * the callback receives "none".
 */
package sdk.pay.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 读取当前使用的网络通道名（如 wlan0、rmnet0），没有时为 "none"
 */
public class ChannelNameLoader {

    public interface ChannelCallback {
        void onChannelName(String cName);
    }

    public void load(ChannelCallback callback) {
        String name = "none";
        try {
            // getNetworkInterfaces can return null when there are no interfaces, which makes
            // Collections.list throw the NullPointerException caught below.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (face.isUp() && !face.isLoopback()) {
                    name = face.getName();
                    break;
                }
            }
        } catch (SocketException | NullPointerException e) {
            LogUtil.error("ChannelNameLoader failure = " + e.getMessage());
        }
        callback.onChannelName(name);
    }
}
